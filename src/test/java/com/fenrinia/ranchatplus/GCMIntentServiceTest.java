/*
 * Checks how GCMIntentService routes server pushes. With no screen open, a push becomes a
 * notification whose intent opens LoginActivity with the push payload. With a screen open, it goes
 * to that screen as a local broadcast or a reload. match pairs two members with match_type 33, and
 * ask sends name and value pairs and expects the reply event named by turning req_ into res_.
 * notified clears all notifications, delivers exactly one push and checks the notification it
 * leaves. Members made through other are kept in mOthers and closed after each test.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private final NotificationManager mNm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Filled by other and emptied of connections in closeOthers after every test.
	 */
	private final List<Host.Other> mOthers = new ArrayList<Host.Other>();

	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	@After
	public void closeOthers() {
		for (Host.Other o : mOthers)
			o.close();
	}

	private Host.Other other(String fbId, int gender) throws Exception {
		Host.Other o = new Host.Other(fbId, gender);
		mOthers.add(o);
		return o;
	}

	/**
	 * Both members send req_act; the chat id is the first entry of me's pending chat request list.
	 */
	private static int match(Host.Other me, Host.Other other) throws Exception {
		for (Host.Other o : new Host.Other[] { me, other })
			o.ask("req_act", "res_act", new JSONObject().put("memberObj", o.json()).put("device_type", 0).put("match_type", 33));
		return me.ask("req_req_chat_list", "res_req_chat_list", new JSONObject().put("memberPk", me.member.getId()))
				.getJSONArray("chatList").getJSONObject(0).getInt("id");
	}

	/**
	 * params alternate name and value, for example "chatId", 5, "accept", true; an odd count
	 * throws ArrayIndexOutOfBoundsException at the last name. The reply is awaited as the same
	 * event with req_ replaced by res_.
	 */
	private static JSONObject ask(Host.Other o, String event, Object... params) throws Exception {
		JSONObject param = new JSONObject();
		for (int i = 0; i < params.length; i += 2)
			param.put((String) params[i], params[i + 1]);
		return o.ask(event, event.replace("req_", "res_"), param);
	}

	/**
	 * cancelAll runs first so a notification left with the same id cannot satisfy the wait.
	 * Exactly one push must be delivered. Chat pushes use id 1 and mail uses id 2. Returns the
	 * content intent after checking its target, action, msgType and member.
	 */
	private Intent notified(Host.Other me, int id, int title, String text, String action, String msgType) throws Exception {
		mNm.cancelAll();
		assertEquals(1, Host.deliverPushes(me.member.getGcmId()));
		Host.waitFor(() -> shadowOf(mNm).getNotification(id) != null);
		Notification n = shadowOf(mNm).getNotification(id);
		assertEquals(mCtx.getString(title), shadowOf(n).getContentTitle().toString());
		assertEquals(text, shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(action, open.getAction());
		assertEquals(msgType, open.getStringExtra("msgType"));
		assertEquals(me.member.getId(), Member.getDeserialized(open.getStringExtra("memberExpr")).getId());
		return open;
	}

	/** With no screen open, every chat push becomes a notification (the partner's gender in its text) that opens LoginActivity with the payload; res_msg words are stored for the unread count. */
	@Test
	public void chatPushesBecomeNotificationsThatOpenLogin() throws Exception {
		Host.Other me = other("gcm-noti-me", Member.GENDER_MALE), she = other("gcm-noti-she", Member.GENDER_FEMALE);
		// The first match is later denied, so the accept result goes to the main screen with
		// isAccept false.
		int denied = match(me, she);
		Intent open = notified(me, 1, R.string.noti_chat_req, mCtx.getString(R.string.noti_chat_req_female), "INTENT_GCM_TO_MAIN", "req_accept");
		assertEquals(denied, open.getIntExtra("chatId", 0));
		ask(me, "req_chat", "chatId", denied, "accept", false, "memberObj", me.json(), "otherMemberId", she.member.getId());
		open = notified(me, 1, R.string.noti_chat_result, mCtx.getString(R.string.noti_chat_deny_female), "INTENT_GCM_TO_MAIN", "res_accept");
		assertFalse(open.getBooleanExtra("isAccept", true));
		int chatId = match(me, she);
		notified(me, 1, R.string.noti_chat_req, mCtx.getString(R.string.noti_chat_req_female), "INTENT_GCM_TO_MAIN", "req_accept");
		ask(me, "req_chat", "chatId", chatId, "accept", true, "memberObj", me.json(), "otherMemberId", she.member.getId());
		// An accepted chat instead sends its notification toward the chat list with the chat id.
		open = notified(me, 1, R.string.noti_chat_result, mCtx.getString(R.string.noti_chat_start_female), "INTENT_GCM_TO_CHAT_LIST", "res_accept");
		assertTrue(open.getBooleanExtra("isAccept", false));
		assertEquals(chatId, open.getIntExtra("chatId", 0));
		JSONObject word = new JSONObject().put("chat_id", chatId).put("member_id", she.member.getId()).put("msg", "안녕").put("word_type", Word.MSG);
		ask(she, "req_msg", "wordObj", word, "myMemberObj", she.json(), "otherMemberObj", me.json(), "listIndex", 0);
		open = notified(me, 1, R.string.noti_message_female, "안녕", "INTENT_GCM_TO_CHAT_LIST", "res_msg");
		assertEquals(chatId, open.getIntExtra("chatId", 0));
		assertEquals(she.member.getId(), Member.getDeserialized(open.getStringExtra("otherMemberExpr")).getId());
		// The res_msg word is stored locally as well as notified, so the chat list can count it as
		// unread.
		assertEquals(1, new DBHandler(mCtx).getWordCountByChatId(chatId));
		she.ask("req_ask_profile_img", "res_profile_img", new JSONObject().put("chatId", chatId).put("myMemberObj", she.json()).put("otherMemberObj", me.json()));
		open = notified(me, 1, R.string.noti_chat_req_profile, mCtx.getString(R.string.noti_chat_req_profile_female), "INTENT_GCM_TO_CHAT_LIST", "res_ask_profile_img");
		assertEquals(chatId, open.getIntExtra("chatId", 0));
		ask(she, "req_chat_exit", "chatId", chatId, "myMemberObj", she.json(), "otherMemberObj", me.json());
		open = notified(me, 1, R.string.noti_chat_terminated, mCtx.getString(R.string.noti_chat_terminated_female), "INTENT_GCM_TO_CHAT_LIST", "res_chat_exit");
		assertEquals(chatId, open.getIntExtra("chatId", 0));
	}

	/** Pushes for an open screen go to it as local broadcasts: the main screen gets the match and the accepted chat, the chat list reloads with the unread count. */
	@Test
	public void pushesGoToTheOpenScreen() throws Exception {
		Host.Other me = other("gcm-open-me", Member.GENDER_MALE), she = other("gcm-open-she", Member.GENDER_FEMALE);
		List<Intent> toMain = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				toMain.add(intent);
			}
		};
		// The receiver is registered before the main screen opens, so the match push can be caught
		// as a broadcast.
		LocalBroadcastManager.getInstance(mCtx).registerReceiver(receiver, new IntentFilter("INTENT_GCM_TO_MAIN"));
		Host.bindSocketService();
		Intent intent = new Intent("ACTION_FAST_LOGIN").putExtra("memberExpr", me.member.getSerialized());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		int chatId = match(me, she);
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> toMain.size() == 1);
		assertEquals("req_accept", toMain.get(0).getStringExtra("msgType"));
		assertEquals(chatId, toMain.get(0).getIntExtra("chatId", 0));
		// Unregistered so the accept result that follows is not added to toMain.
		LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(receiver);
		ask(me, "req_chat", "chatId", chatId, "accept", true, "memberObj", me.json(), "otherMemberId", she.member.getId());
		Host.deliverPushes(me.member.getGcmId());
		// The accept result makes the main screen start the chat list instead of posting a
		// notification.
		Host.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent list = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ChatListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("INTENT_GCM_TO_CHAT_LIST", list.getAction());
		assertEquals(chatId, list.getIntExtra("chatId", 0));
		// The main screen is paused so only the chat list is shown when the next word arrives.
		main.pause();
		ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class, list).setup().get();
		ListView rows = chats.findViewById(R.id.chat_list_list);
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		JSONObject word = new JSONObject().put("chat_id", chatId).put("member_id", she.member.getId()).put("msg", "반가워").put("word_type", Word.MSG);
		ask(she, "req_msg", "wordObj", word, "myMemberObj", she.json(), "otherMemberObj", me.json(), "listIndex", 0);
		// A reload installs a new adapter, so waiting for a different adapter object shows that
		// the push made the list reload.
		Object before = rows.getAdapter();
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> rows.getAdapter() != before);
		TextView count = rows.getAdapter().getView(0, null, rows).findViewById(R.id.chat_list_row_txt_new_chat_count);
		assertEquals("1", count.getText().toString());
		assertTrue(shadowOf(mNm).getAllNotifications().isEmpty());
	}

	/** When Android destroys the push service, its worker thread ends. */
	@Test
	public void destroyEndsTheWorkerThread() throws Exception {
		// Threads running before the service is created are set aside, and only new IntentService
		// threads are kept.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		started.removeIf(t -> !t.getName().startsWith("IntentService["));
		service.destroy();
		// Each thread gets up to 5 seconds to end; started must not be empty, or the alive check
		// would pass with nothing to check.
		for (Thread t : started)
			t.join(5000);
		assertFalse(started.isEmpty());
		for (Thread t : started)
			assertFalse(t.getName(), t.isAlive());
	}

	/** A mail reply becomes a notification (id 2) that opens LoginActivity toward the thread; while that thread is shown it goes to the screen instead. */
	@Test
	public void mailPushNotifiesUnlessItsThreadIsShown() throws Exception {
		Host.Other me = other("gcm-mail-me", Member.GENDER_MALE), replier = other("gcm-mail-replier", Member.GENDER_FEMALE);
		JSONObject first = new JSONObject().put("msg", "처음 쪽지").put("type", Message.TYPE_TEXT);
		// me sends a first mail with TYPE_CROSS; the list row then gives the thread id and the
		// other member's id and gender.
		ask(me, "req_new_msg_send", "myMemberObj", me.json(), "matchType", Chat.TYPE_CROSS, "msgObj", first);
		JSONObject row = ask(me, "req_msg_list", "myMemberObj", me.json()).getJSONArray("messageList").getJSONObject(0);
		JSONObject them = new JSONObject().put("id", row.getInt("other_id")).put("gender", row.getInt("other_gender"));
		JSONObject reply = new JSONObject().put("member_msg_id", row.getInt("id")).put("msg", "답장").put("type", Message.TYPE_TEXT);
		// The replier answers as that other member by sending its id and gender as myMemberObj.
		ask(replier, "req_msg_send", "myMemberObj", them, "msgObj", reply);
		Intent open = notified(me, 2, R.string.noti_mail_title, mCtx.getString(R.string.noti_mail_female), "INTENT_GCM_TO_MAIL_DETAIL", "res_msg_send");
		assertEquals(row.getInt("id"), Message.getDeserialized(open.getStringExtra("msgExpr")).getMemberMsgId());
		assertEquals(row.getInt("other_id"), open.getIntExtra("otherId", 0));
		Host.bindSocketService();
		Intent thread = new Intent(mCtx, MailDetailActivity.class).putExtra("id", row.getInt("id"))
				.putExtra("otherId", row.getInt("other_id")).putExtra("memberExpr", me.member.getSerialized());
		// With the thread shown, the same reply goes to the screen as a toast and no notification
		// is posted.
		Robolectric.buildActivity(MailDetailActivity.class, thread).setup();
		ask(replier, "req_msg_send", "myMemberObj", them, "msgObj", reply);
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> mCtx.getString(R.string.mail_receive_message).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(mNm).getAllNotifications().isEmpty());
	}
}
