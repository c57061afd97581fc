/*
 * Checks ChatListActivity against the same local server used by ChatActivityTest. Each test makes
 * members with member and sets up chats and words through ChatActivityTest.startChat and say. It
 * delivers pushes with Host.deliverPushes and opens the screen with open, which passes an action
 * and waits for the loading view to hide. row renders an adapter row fresh, and tap clicks a row
 * and returns the intent the screen started.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
	/**
	 * Starts the server once for the whole class; bind then binds the socket service again before
	 * every test.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	@Before
	public void bind() {
		Host.bindSocketService();
	}

	private static Host.Other member(String name, int gender) throws Exception {
		return new Host.Other("ChatListActivityTest-" + name, gender);
	}

	/**
	 * The action picks the entry path: ACTION_FAST_LOGIN only shows the list, while
	 * INTENT_GCM_TO_CHAT_LIST with a chatId also starts that chat.
	 */
	private static ChatListActivity open(Host.Other me, String action, int chatId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListActivity.class).setAction(action)
				.putExtra("memberExpr", me.member.getSerialized()).putExtra("chatId", chatId);
		ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class, intent).setup().get();
		Host.waitFor(() -> activity.findViewById(R.id.chat_list_layout_loading).getVisibility() == View.GONE);
		return activity;
	}

	private static View row(ChatListActivity a, int position) {
		ListView list = a.findViewById(R.id.chat_list_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a freshly built row at its position and returns the started intent;
	 * getNextStartedActivity consumes it, so each tap sees only its own start.
	 */
	private static Intent tap(ChatListActivity a, int position) {
		ListView list = a.findViewById(R.id.chat_list_list);
		list.performItemClick(row(a, position), position, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Ongoing chats come before previous ones, with the last word and the unread count; a row opens its chat. */
	@Test
	public void listsChatsWithLastWordAndUnreadCount() throws Exception {
		Host.Other me = member("list", Member.GENDER_MALE), live = member("list-live", Member.GENDER_FEMALE);
		Host.Other gone = member("list-gone", Member.GENDER_FEMALE);
		int ongoing = ChatActivityTest.startChat(me, live);
		int ended = ChatActivityTest.startChat(me, gone);
		// The partner leaving makes ended a previous chat, which is listed after the ongoing one.
		gone.ask("req_chat_exit", "res_chat_exit", new JSONObject().put("myMemberObj", gone.json()).put("chatId", ended));
		ChatActivityTest.say(live, ongoing, 1, "안녕", 0);
		ChatActivityTest.say(live, ongoing, 1, "뭐해요?", 0);
		Host.deliverPushes(me.member.getGcmId());
		// Both pushed words must be stored locally before the list opens, because the unread count
		// of 2 comes from them.
		Host.waitFor(() -> new DBHandler(RuntimeEnvironment.getApplication()).getWordCountByChatId(ongoing) == 2);

		ChatListActivity activity = open(me, "ACTION_FAST_LOGIN", 0);
		View first = row(activity, 0), second = row(activity, 1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.chat_list_row_layout_title_chatting).getVisibility());
		assertEquals("뭐해요?", text(first, R.id.chat_list_row_txt_chat_detail));
		assertEquals("2", text(first, R.id.chat_list_row_txt_new_chat_count));
		assertEquals(View.VISIBLE, first.findViewById(R.id.chat_list_row_txt_new_chat_count).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.chat_list_row_layout_title_chatted).getVisibility());
		// The ended chat shows the partner-left notice as its detail and no unread count.
		assertEquals("상대방이 대화방을 나갔습니다.", text(second, R.id.chat_list_row_txt_chat_detail));
		assertEquals(View.GONE, second.findViewById(R.id.chat_list_row_txt_new_chat_count).getVisibility());

		Intent chat = tap(activity, 0);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ongoing, chat.getIntExtra("chatId", 0));
		assertEquals(me.member.getId(), Member.getDeserialized(chat.getStringExtra("memberExpr")).getId());
		assertEquals(live.member.getId(), Member.getDeserialized(chat.getStringExtra("otherMemberExpr")).getId());
		// The default of true means a false result proves the extra was set to false for an
		// ongoing chat.
		assertFalse(chat.getBooleanExtra("isPrevChat", true));
		Intent prev = tap(activity, 1);
		assertEquals(ended, prev.getIntExtra("chatId", 0));
		assertTrue(prev.getBooleanExtra("isPrevChat", false));
	}

	/** No chats shows the empty notice; a word pushed while shown reloads the list; a notification's chat opens at once. */
	@Test
	public void emptyThenReloadedByPushAndNotificationOpensItsChat() throws Exception {
		Host.Other me = member("push", Member.GENDER_MALE), other = member("push-o", Member.GENDER_FEMALE);
		ChatListActivity activity = open(me, "ACTION_FAST_LOGIN", 0);
		// With no chats, the empty notice shows and the list is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_list_layout_empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.chat_list_list).getVisibility());

		int chatId = ChatActivityTest.startChat(me, other);
		ChatActivityTest.say(other, chatId, 1, "안녕", 0);
		Host.deliverPushes(me.member.getGcmId());
		ListView list = activity.findViewById(R.id.chat_list_list);
		// The list becomes visible only after the pushed word makes the shown screen reload.
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("1", text(row(activity, 0), R.id.chat_list_row_txt_new_chat_count));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the list was on screen, the push did not also post a notification.
		assertEquals(0, shadowOf(nm).size());

		// Opened as if from a notification, the screen starts the chat named by chatId right away.
		ChatListActivity notified = open(me, "INTENT_GCM_TO_CHAT_LIST", chatId);
		Intent chat = shadowOf(notified).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(chatId, chat.getIntExtra("chatId", 0));
	}
}
