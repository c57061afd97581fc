/*
 * Robolectric tests that drive MainActivity, the match screen, against a live server started
 * through Host, while helper members (Host.Other) change server state directly with ask(request,
 * response, body). The static helpers build that state: act posts a match request, rows reads a
 * member's request list keyed by chat id, waiting repeats act until the member owns an unanswered
 * request, and drain clears other members' waiting requests first. One aged request is made once
 * per JVM and passed to its test through a system property. Each test then launches the activity
 * for a member and checks the list rows, toasts, dialogs and started intents against what the
 * server reports.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String AGED = "MainActivityTest-aged";

	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
		// The property holds "chatId,since", so a second run of this setup in the same JVM reuses
		// the aged request instead of making another one.
		if (System.getProperty(AGED) != null) return;
		// The owner (gender 0) waits with a cross request. AGED (gender 1) then acts cross, so its
		// request can pair with that chat, which AGED later lists as a match awaiting acceptance.
		int chatId = waitingFor(other("agedOwner", 0), 1);
		// Taken before AGED's act, so the age shown for the row can never exceed the time elapsed
		// since this point.
		long since = System.currentTimeMillis();
		act(new Host.Other(AGED, 1), 1);
		System.setProperty(AGED, chatId + "," + since);
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Host.Other other(String name, int gender) throws Exception {
		// nanoTime makes every call a new member, so tests never share server rows through a
		// reused name.
		return new Host.Other("MainActivityTest-" + name + "-" + System.nanoTime(), gender);
	}

	private static void act(Host.Other o, int type) throws Exception {
		o.ask("req_act", "res_act", new JSONObject().put("memberObj", o.json()).put("device_type", 0).put("match_type", type));
	}

	private static Map<Integer, JSONObject> rows(Host.Other o) throws Exception {
		JSONArray list = o.ask("req_req_chat_list", "res_req_chat_list", new JSONObject().put("memberPk", o.member.getId()))
				.getJSONArray("chatList");
		Map<Integer, JSONObject> rows = new HashMap<Integer, JSONObject>();
		for (int i = 0; i < list.length(); i++)
			rows.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
		return rows;
	}

	/**
	 * Each act that pairs with another member's waiting request leaves no unanswered row owned by
	 * o, so the loop acts again. It stops at the first request whose owner is o and whose act_date
	 * is still null, and fails after 100 tries.
	 */
	private static int waiting(Host.Other o, int type) throws Exception {
		for (int i = 0; i < 100; i++) {
			act(o, type);
			for (JSONObject c : rows(o).values())
				if (c.getInt("member1_id") == o.member.getId() && c.isNull("act_date")) return c.getInt("id");
		}
		throw new AssertionError("no waiting request");
	}

	private static void drain(int gender, int type) throws Exception {
		Host.Other d = other("drain", gender);
		// waiting(d, type) consumes every waiting request d could pair with, and cancelling d's
		// own request afterwards leaves nothing waiting for that gender and type.
		d.ask("req_cancel_chat_req", "res_cancel_chat_req", new JSONObject().put("chatId", waiting(d, type)));
		d.close();
	}

	private static int waitingFor(Host.Other o, int type) throws Exception {
		// A cross request (type 1) pairs with the other gender, and a same request pairs with o's
		// own gender. For example, o of gender 0 with type 1 drains gender 1, and with type 0 it
		// drains gender 0.
		drain(type == 1 ? 1 - o.member.getGender() : o.member.getGender(), type);
		return waiting(o, type);
	}

	private static void until(Callable<Boolean> condition) {
		// rows() throws checked exceptions, so this wrapper rethrows them as AssertionError and a
		// failing server call fails the test instead of being retried.
		Host.waitFor(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private static MainActivity launch(Member m) {
		Host.bindSocketService();
		Intent intent = new Intent("ACTION_NORMAL_LOGIN").putExtra("memberExpr", m.getSerialized());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The adapter is set only after the first list load, so callers can read rows right after
		// launch returns.
		Host.waitFor(() -> ((ListView) a.findViewById(R.id.main_list)).getAdapter() != null);
		return a;
	}

	private static int pos(MainActivity a, int chatId) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.main_list)).getAdapter();
		// Gives -1 both when no adapter is set yet and when the chat is not listed.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (((Chat) adapter.getItem(i)).getId() == chatId) return i;
		return -1;
	}

	private static View row(MainActivity a, int chatId) {
		ListView list = a.findViewById(R.id.main_list);
		int p = pos(a, chatId);
		// Builds a fresh view with no convertView, so each call shows the adapter's current state
		// for that chat.
		return p < 0 ? null : list.getAdapter().getView(p, null, list);
	}

	private static void tapAndConfirm(MainActivity a, int chatId) {
		ListView list = a.findViewById(R.id.main_list);
		list.performItemClick(row(a, chatId), pos(a, chatId), 0);
		assertEquals(text(R.string.matching_dialog_cancel_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** My requests are listed, counted, and aged against the server's tick. */
	@Test
	public void listsMyRequestsWithTheirAge() throws Exception {
		String[] aged = System.getProperty(AGED).split(",");
		int chatId = Integer.parseInt(aged[0]);
		long since = Long.parseLong(aged[1]);
		// Waits until at least 11 s have passed since the request was made, so the shown age is
		// past the 10-second edge that timeExpressions checks.
		Thread.sleep(Math.max(0, since + 11000 - System.currentTimeMillis()));
		MainActivity a = launch(Host.login(AGED, 1, "gcm-" + AGED));
		// Seconds rounded down, plus one for slack, give the upper bound for the age the row may
		// show.
		long age = (System.currentTimeMillis() - since) / 1000 + 1;
		View row = row(a, chatId);
		String date = text(row, R.id.chat_list_row_txt_chat_date);
		assertTrue(date, date.endsWith(text(R.string.time_span_second_ago)) || date.endsWith(text(R.string.time_span_minute_ago)));
		// Strips every non-digit and converts minutes to seconds. For example, a text with digit 2
		// and the minute suffix gives 120.
		int n = Integer.parseInt(date.replaceAll("\\D", "")) * (date.endsWith(text(R.string.time_span_minute_ago)) ? 60 : 1);
		assertTrue(date, n >= 10 && n <= age);
		assertEquals(text(R.string.matching_row_to_female), text(row, R.id.chat_list_row_txt_chat_duration));
		assertEquals(text(R.string.matching_row_waiting_accept), text(row, R.id.chat_list_row_txt_chat_detail));
		ListAdapter adapter = ((ListView) a.findViewById(R.id.main_list)).getAdapter();
		// The request count label must equal the number of listed rows.
		assertEquals(Integer.toString(adapter.getCount()), ((TextView) a.findViewById(R.id.main_txt_request_count)).getText());
	}

	/** The switch turns to same-gender matching and back; a start shows the waiting row the server keeps. */
	@Test
	public void switchAndStartShowAWaitingRow() throws Exception {
		Host.Other me = other("same", 0);
		MainActivity a = launch(me.member);
		View sw = a.findViewById(R.id.main_layout_switch);
		TextView type = a.findViewById(R.id.main_txt_match_type);
		assertEquals(text(R.string.matching_option_cross), type.getText());
		sw.performClick();
		// The switch keeps the chosen type in its tag, "0" for same and "1" for cross.
		assertEquals("0", sw.getTag());
		assertEquals(text(R.string.matching_option_same), type.getText());
		// Clears waiting same-gender requests of gender 0, so this start cannot pair and stays
		// waiting.
		drain(0, 0);
		Host.press(a.findViewById(R.id.main_btn_start_chat));
		Host.waitFor(() -> ((ListView) a.findViewById(R.id.main_list)).getAdapter().getCount() == 1);
		Map<Integer, JSONObject> rows = rows(me);
		assertEquals(1, rows.size());
		JSONObject chat = rows.values().iterator().next();
		assertEquals(0, chat.getInt("req_type"));
		assertTrue(chat.isNull("act_date"));
		View row = row(a, chat.getInt("id"));
		assertEquals(text(R.string.matching_row_to_female), text(row, R.id.chat_list_row_txt_chat_duration));
		assertEquals(text(R.string.matching_row_waiting_expr), text(row, R.id.chat_list_row_txt_chat_detail));
		assertEquals("1", ((TextView) a.findViewById(R.id.main_txt_request_count)).getText());
		sw.performClick();
		assertEquals("1", sw.getTag());
		assertEquals(text(R.string.matching_option_cross), type.getText());
		// Cancels the request so that no waiting same-gender request is left for later tests.
		me.ask("req_cancel_chat_req", "res_cancel_chat_req", new JSONObject().put("chatId", chat.getInt("id")));
	}

	/** A start that fits another member's waiting request matches it, and the owner is pushed req_accept. */
	@Test
	public void startMatchesAWaitingRequest() throws Exception {
		Host.Other me = other("asker", 1), owner = other("owner", 0);
		// Owner (gender 0) waits cross, and me (gender 1) starts cross by default, so the start
		// pairs with chatId.
		int chatId = waitingFor(owner, 1);
		MainActivity a = launch(me.member);
		Host.press(a.findViewById(R.id.main_btn_start_chat));
		Host.waitFor(() -> pos(a, chatId) >= 0);
		JSONObject chat = rows(owner).get(chatId);
		assertEquals(me.member.getId(), chat.getInt("member2_id"));
		assertFalse(chat.isNull("act_date"));
		JSONObject push = owner.pushes().getJSONObject(0);
		assertEquals("req_accept", push.getString("msgType"));
		// The push carries chatId as a string, so it is compared as text.
		assertEquals(Integer.toString(chatId), push.getString("chatId"));
		View row = row(a, chatId);
		assertEquals(text(R.string.matching_row_waiting_accept), text(row, R.id.chat_list_row_txt_chat_detail));
		// Only the owner is offered accept and deny. The asker's row hides that layout.
		assertEquals(View.GONE, row.findViewById(R.id.chat_list_row_layout_accept).getVisibility());
	}

	/** A refused start (a member without a gcm id) shows the translated cause and frees the button. */
	@Test
	public void refusedStartShowsTheTranslatedCause() throws Exception {
		// An empty gcm id is the condition that makes the server refuse the start.
		MainActivity a = launch(Host.login("MainActivityTest-nogcm", 1, ""));
		View start = a.findViewById(R.id.main_btn_start_chat);
		Host.press(start);
		Host.waitFor(() -> text(R.string.server_msg_gcm_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(start.isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.main_prog_loading).getVisibility());
	}

	/** Tapping a waiting row and confirming cancels it at the server, with a toast and a reload. */
	@Test
	public void tapAndConfirmCancelsAWaitingRequest() throws Exception {
		Host.Other me = other("cancel", 1);
		int chatId = waiting(me, 0);
		MainActivity a = launch(me.member);
		tapAndConfirm(a, chatId);
		Host.waitFor(() -> text(R.string.matching_dialog_cancel_result_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rows(me).containsKey(chatId));
		Host.waitFor(() -> pos(a, chatId) < 0);
	}

	/** A request matched meanwhile is not cancelled (translated cause) but offered; denying drops it with a toast. */
	@Test
	public void matchedRequestRefusesCancelAndCanBeDenied() throws Exception {
		Host.Other me = other("deny", 1), x = other("denied", 0);
		int chatId = waitingFor(me, 1);
		MainActivity a = launch(me.member);
		// x pairs with me's request after the activity has loaded, so the list still shows it as
		// waiting when it is tapped.
		act(x, 1);
		tapAndConfirm(a, chatId);
		Host.waitFor(() -> text(R.string.server_msg_cancel_chat_req).equals(ShadowToast.getTextOfLatestToast()));
		// After the refused cancel the list reloads and offers accept and deny for the now matched
		// chat.
		Host.waitFor(() -> row(a, chatId) != null
				&& row(a, chatId).findViewById(R.id.chat_list_row_layout_accept).getVisibility() == View.VISIBLE);
		Host.press(row(a, chatId).findViewById(R.id.chat_list_row_btn_deny));
		until(() -> !rows(me).containsKey(chatId));
		// The deny notice reaches the activity only as a push, so pushes must be delivered before
		// the toast can appear.
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> text(R.string.matching_row_state_deny).equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> pos(a, chatId) < 0);
	}

	/** A row view that showed an answered match, reused by the list for a match not yet answered, offers accept and deny again. */
	@Test
	public void reusedRowOffersAcceptAndDenyAgain() throws Exception {
		Host.Other me = other("reuse", 1);
		int answered = waitingFor(me, 1);
		// A second request of me, which the loop below pairs so that two of me's rows have
		// act_date set.
		act(me, 1);
		while (rows(me).values().stream().filter(c -> !c.isNull("act_date")).count() < 2)
			act(other("reuser", 0), 1);
		// Any listed chat other than the answered one serves as the open match.
		int open = rows(me).keySet().stream().filter(id -> id != answered).findFirst().get();
		MainActivity a = launch(me.member);
		// Denying the answered chat hides its buttons, which is the state the reused view carries
		// into the next getView.
		Host.press(row(a, answered).findViewById(R.id.chat_list_row_btn_deny));
		View view = row(a, answered);
		assertEquals(View.GONE, view.findViewById(R.id.chat_list_row_btn_deny).getVisibility());
		ListView list = a.findViewById(R.id.main_list);
		// Passing the answered row's view as convertView takes the reuse path, so the adapter must
		// reset the visibility it hid.
		view = list.getAdapter().getView(pos(a, open), view, list);
		assertEquals(View.VISIBLE, view.findViewById(R.id.chat_list_row_btn_accept).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.chat_list_row_btn_deny).getVisibility());
		assertEquals(text(R.string.matching_row_ask_accept), text(view, R.id.chat_list_row_txt_accept_state));
	}

	/** A pushed match shows accept/deny; accepting starts the chat and its res_accept opens the chat list. */
	@Test
	public void acceptingAMatchOpensTheChatList() throws Exception {
		Host.Other me = other("accept", 0), x = other("accepted", 0);
		int chatId = waitingFor(me, 0);
		MainActivity a = launch(me.member);
		// x has the same gender and the same type, so its act pairs with me's waiting request.
		act(x, 0);
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> row(a, chatId) != null
				&& row(a, chatId).findViewById(R.id.chat_list_row_layout_accept).getVisibility() == View.VISIBLE);
		View row = row(a, chatId);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_list_row_btn_deny).getVisibility());
		Host.press(row.findViewById(R.id.chat_list_row_btn_accept));
		// An accepted chat leaves the request list and shows up in req_chat_list instead, checked
		// below with state 0.
		until(() -> !rows(me).containsKey(chatId));
		JSONArray chats = me.ask("req_chat_list", "res_chat_list", new JSONObject().put("memberObj", me.json()))
				.getJSONArray("chatList");
		assertEquals(chatId, chats.getJSONObject(0).getInt("id"));
		assertEquals(0, chats.getJSONObject(0).getInt("state"));
		// The second delivery carries res_accept, which makes the activity open the chat list and
		// finish.
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("INTENT_GCM_TO_CHAT_LIST", next.getAction());
		assertEquals(chatId, next.getIntExtra("chatId", 0));
		assertTrue(a.isFinishing());
	}

	/** The bottom menu marks the match tab and opens the chat list and mail screens with the member. */
	@Test
	public void bottomMenuOpensTheOtherTabs() throws Exception {
		Member m = Host.login("MainActivityTest-menu", 1, "gcm-MainActivityTest-menu");
		MainActivity a = launch(m);
		assertTrue(a.findViewById(R.id.common_menu_btn_match).isSelected());
		int[] buttons = { R.id.common_menu_btn_chat_list, R.id.common_menu_btn_noti_center };
		Class<?>[] screens = { ChatListActivity.class, MailActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only the screen its
			// own button started.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(m.getSerialized(), next.getStringExtra("memberExpr"));
		}
		assertTrue(a.isFinishing());
	}
}
