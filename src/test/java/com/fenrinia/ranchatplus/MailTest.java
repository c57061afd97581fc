/*
 * Tests the mail list, thread and new-mail screens against the running server. Each test signs in
 * its own member, named MailTest- plus a test name, together with a female and a male stranger, so
 * the server always finds someone to write to. The Other drives the server side over its socket
 * (new threads, answers, listings, deletes) while the screens run with SocketIOService bound, and
 * Host.waitFor polls until the screen shows the result. Row contents are read by building rows
 * from the adapter; laid-out rows are read from the list's children.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Signs in the app's member and a stranger of each gender, so that a new mail always finds someone. */
	private static Host.Other member(String name) throws Exception {
		// The strangers only sign in over HTTP and keep no socket; the member that is returned is
		// male.
		Host.login("MailTest-" + name + "-she", Member.GENDER_FEMALE, "gcm-MailTest-" + name + "-she");
		Host.login("MailTest-" + name + "-he", Member.GENDER_MALE, "gcm-MailTest-" + name + "-he");
		return new Host.Other("MailTest-" + name, Member.GENDER_MALE);
	}

	private static JSONArray threads(Host.Other me) throws Exception {
		// The member's threads as the server lists them, newest first as newThread assumes.
		return me.ask("req_msg_list", "res_msg_list", new JSONObject().put("myMemberObj", me.json()))
				.getJSONArray("messageList");
	}

	/** The member writes to a stranger of the other gender; gives the thread as the server lists it. */
	private static JSONObject newThread(Host.Other me, String msg) throws Exception {
		// matchType 1 picks a stranger of the other gender, here the female one, as the list row's
		// mail_female title confirms.
		JSONObject res = me.ask("req_new_msg_send", "res_new_msg_send", new JSONObject().put("myMemberObj", me.json())
				.put("matchType", 1).put("msgObj", new JSONObject().put("msg", msg).put("type", 0)));
		assertTrue(res.getBoolean("success"));
		// Each member starts one thread, so the first entry is that thread.
		return threads(me).getJSONObject(0);
	}

	/** The stranger of the thread answers through the server. */
	private static JSONObject answer(Host.Other via, JSONObject thread, String msg) throws Exception {
		// myMemberObj carries only the thread's other_id, so the reply is filed as coming from the
		// stranger even though it goes over the member's own socket.
		return via.ask("req_msg_send", "res_msg_send", new JSONObject()
				.put("myMemberObj", new JSONObject().put("id", thread.getInt("other_id")))
				.put("msgObj", new JSONObject().put("member_msg_id", thread.getInt("id")).put("msg", msg).put("type", 0)));
	}

	private static String txt(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Built from the adapter with no view to recycle, so it reflects the adapter's data for
		// any position, shown or not, and is not the view the list draws.
		return list.getAdapter().getView(position, null, list);
	}

	private static View last(ListView list) {
		// The lowest laid-out row, which is the adapter's last item only once the list is scrolled
		// to the end.
		return list.getChildAt(list.getChildCount() - 1);
	}

	/** The reply row as the list shows it, once laid out at the end of the list. */
	private static View replyRow(ListView list) {
		// The reply row is the adapter's last item, e.g. position 2 after two messages; waiting
		// for it laid out with its write area visible keeps taps from landing on a half-built row.
		Host.waitFor(() -> list.getChildCount() > 0 && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1
				&& last(list).findViewById(R.id.mail_detail_row_layout_mail_write).getVisibility() == View.VISIBLE);
		return last(list);
	}

	private static void draw(View canvas) {
		// One stroke from (20,20) to (150,120) in a single move; the caller idles the looper if it
		// needs to.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 150, 120, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 150, 120, 0));
	}

	/** The list shows the thread (sent, then received), opens it, opens new mail, and follows a push. */
	@Test
	public void mailListShowsThreadsAndOpensThem() throws Exception {
		Host.Other me = member("list");
		// Bound first, so the activity's bindService receives the real service.
		Host.bindSocketService();
		Intent start = new Intent("ACTION_FAST_LOGIN").putExtra("memberExpr", me.member.getSerialized());
		ActivityController<MailActivity> controller = Robolectric.buildActivity(MailActivity.class, start).setup();
		MailActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.mail_list);
		// The member has no threads yet, so the empty layout shows and the list is gone.
		Host.waitFor(() -> activity.findViewById(R.id.mail_layout_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());

		JSONObject thread = newThread(me, "hello list");
		// The thread was made on the server after the screen loaded; pause and resume make it load
		// the list again.
		controller.pause().resume();
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		View row = row(list, 0);
		assertEquals(text(R.string.mail_female), txt(row, R.id.mail_row_txt_title));
		assertEquals("hello list", txt(row, R.id.mail_row_txt_last_msg));
		// One message, sent moments ago, with the send arrow.
		assertEquals("1", txt(row, R.id.mail_row_txt_msg_count));
		assertEquals(text(R.string.time_span_right_now), txt(row, R.id.mail_row_txt_date));
		ImageView arrow = row.findViewById(R.id.mail_row_img_arrow);
		assertEquals(R.drawable.arrow_send, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		// The stranger's answer brings the count to 2 and turns the arrow to receive.
		answer(me, thread, "hello back");
		controller.pause().resume();
		Host.waitFor(() -> txt(row(list, 0), R.id.mail_row_txt_last_msg).equals("hello back"));
		assertEquals("2", txt(row(list, 0), R.id.mail_row_txt_msg_count));
		arrow = row(list, 0).findViewById(R.id.mail_row_img_arrow);
		assertEquals(R.drawable.arrow_receive, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		list.performItemClick(row(list, 0), 0, 0);
		assertDetail(shadowOf(activity).getNextStartedActivity(), me, thread);
		shadowOf(activity).clickMenuItem(R.id.action_mail_add);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewMailActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(me.member.getSerialized(), add.getStringExtra("memberExpr"));

		// Exactly one push is queued for the member, the one caused by the answer.
		assertEquals(1, Host.deliverPushes(me.member.getGcmId()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(nm).getNotification(2) != null);
		// The notification's PendingIntent keeps the intent it was made from; it must ask for the
		// thread detail.
		Intent pushed = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		assertEquals("INTENT_GCM_TO_MAIL_DETAIL", pushed.getAction());
		// The pushed intent, pointed at MailActivity, opens the same thread's detail straight
		// away.
		MailActivity opened = Robolectric.buildActivity(MailActivity.class,
				new Intent(pushed).setClass(activity, MailActivity.class)).setup().get();
		assertDetail(shadowOf(opened).getNextStartedActivity(), me, thread);
		me.close();
	}

	private static void assertDetail(Intent detail, Host.Other me, JSONObject thread) throws Exception {
		assertEquals(MailDetailActivity.class.getName(), detail.getComponent().getClassName());
		// id and otherId come from the thread's id and other_id.
		assertEquals(thread.getInt("id"), detail.getIntExtra("id", 0));
		assertEquals(thread.getInt("other_id"), detail.getIntExtra("otherId", 0));
		assertEquals(me.member.getSerialized(), detail.getStringExtra("memberExpr"));
	}

	private static MailDetailActivity openThread(Host.Other me, JSONObject thread, int rows) throws Exception {
		Host.bindSocketService();
		MailDetailActivity activity = Robolectric.buildActivity(MailDetailActivity.class, new Intent()
				.putExtra("memberExpr", me.member.getSerialized()).putExtra("id", thread.getInt("id"))
				.putExtra("otherId", thread.getInt("other_id"))).setup().get();
		ListView list = activity.findViewById(R.id.mail_detail_list);
		// Waits until the adapter holds the expected number of rows, the reply row included, e.g.
		// 3 for a thread of two messages.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return activity;
	}

	/** The thread shows both sides; a text reply and a note go out; a pushed reply reloads it. */
	@Test
	public void mailThreadRepliesAndReloadsOnPush() throws Exception {
		Host.Other me = member("thread");
		JSONObject thread = newThread(me, "first");
		answer(me, thread, "second");
		me.pushes();
		MailDetailActivity activity = openThread(me, thread, 3);
		ListView list = activity.findViewById(R.id.mail_detail_list);
		assertEquals(text(R.string.mail_me), txt(row(list, 0), R.id.mail_detail_row_txt_title));
		assertEquals("first", txt(row(list, 0), R.id.mail_detail_row_txt_msg));
		assertEquals(text(R.string.mail_female), txt(row(list, 1), R.id.mail_detail_row_txt_title));
		assertEquals("second", txt(row(list, 1), R.id.mail_detail_row_txt_msg));
		// While the thread is open, its id is kept as a string in MEMBER_MSG_ID.
		assertEquals(String.valueOf(thread.getInt("id")), JdHelper.getSharedPreference(activity, "MEMBER_MSG_ID"));

		View reply = replyRow(list);
		EditText edit = reply.findViewById(R.id.mail_detail_row_edit_msg);
		edit.setText("third");
		Host.press(reply.findViewById(R.id.mail_detail_row_btn_send));
		// The sent text is shown in the last row, and the count stays at 3 until the next reload.
		Host.waitFor(() -> txt(last(list), R.id.mail_detail_row_txt_msg).equals("third"));
		assertEquals(3, list.getAdapter().getCount());

		answer(me, thread, "fourth");
		Host.deliverPushes(me.member.getGcmId());
		// After the pushed reload there are 5 rows: first, second, third, fourth and the reply
		// row.
		Host.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("fourth", txt(row(list, 3), R.id.mail_detail_row_txt_msg));
		assertEquals(text(R.string.mail_receive_message), ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A push for the thread on screen reloads it and shows a toast instead of a notification.
		assertEquals(0, shadowOf(nm).size());

		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_mode));
		// The mode button switches to drawing and keeps the choice as "PEN".
		assertEquals("PEN", JdHelper.getSharedPreference(activity, "MAIL_INPUT_MODE"));
		Host.waitFor(() -> last(list).findViewById(R.id.mail_detail_row_layout_plain_canvas_wrapper).getVisibility() == View.VISIBLE);
		draw(replyRow(list).findViewById(R.id.mail_detail_row_view_plain_canvas));
		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_send));
		Host.waitFor(() -> last(list).findViewById(R.id.mail_detail_row_img_note).getVisibility() == View.VISIBLE);
		JSONArray msgs = me.ask("req_msg_detail_list", "res_msg_detail_list", new JSONObject().put("myMemberObj", me.json())
				.put("memberMsgId", thread.getInt("id"))).getJSONArray("msgList");
		// The fifth message on the server is the note: type 1 with a stored image id.
		assertEquals(1, msgs.getJSONObject(4).getInt("type"));
		assertTrue(msgs.getJSONObject(4).getInt("img_id") > 0);
		me.close();
	}

	/** The note reply row, scrolled away and back into another row's view, sends what is drawn there. */
	@Test
	public void noteReplyScrolledAwayAndBackSendsWhatIsDrawn() throws Exception {
		Host.Other me = member("scroll");
		JSONObject thread = newThread(me, "first");
		// One message and 7 answers make 8, plus the reply row gives the 9 rows waited for below.
		for (int i = 0; i < 7; i++)
			answer(me, thread, "answer " + i);
		ListView list = openThread(me, thread, 9).findViewById(R.id.mail_detail_list);
		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_mode));
		Host.waitFor(() -> last(list).findViewById(R.id.mail_detail_row_layout_plain_canvas_wrapper).getVisibility() == View.VISIBLE);
		View before = replyRow(list);
		// Drags down until the top row shows, so the reply row's view is recycled, then up until
		// the last row sits fully inside the list.
		Host.waitFor(() -> drag(list, 400) && list.getFirstVisiblePosition() == 0);
		Host.waitFor(() -> drag(list, -400) && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1
				&& last(list).getBottom() <= list.getHeight());
		View after = replyRow(list);
		// A different view object shows the reply row now, and what is drawn there must still be
		// sent.
		assertNotSame(before, after);
		draw(after.findViewById(R.id.mail_detail_row_view_plain_canvas));
		Host.press(after.findViewById(R.id.mail_detail_row_btn_send));
		Host.waitFor(() -> last(list).findViewById(R.id.mail_detail_row_img_note).getVisibility() == View.VISIBLE);
		me.close();
	}

	/** Drags a finger down (dy > 0) or up the list in one sweep, from its middle, and lets go; always true. */
	private static boolean drag(ListView list, int dy) {
		// The sweep is centered on the list's middle: with a height of 800 and dy 400 the finger
		// goes from 200 to 600.
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f - dy / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A 20 px move in the drag's direction comes first, then the rest of the sweep.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y + Math.signum(dy) * 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Returning true lets a drag sit inside a waitFor condition, one drag per check.
		return true;
	}

	/** An empty text or note is refused on the spot; a reply to a thread that the other deleted is refused by the server. */
	@Test
	public void emptyRepliesAndRepliesToADeletedThreadAreRefused() throws Exception {
		Host.Other me = member("refuse");
		JSONObject thread = newThread(me, "first");
		answer(me, thread, "second");
		ListView list = openThread(me, thread, 3).findViewById(R.id.mail_detail_list);
		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_send));
		// An empty text is refused with a toast before anything is sent.
		assertEquals(text(R.string.mail_err_text_empty), ShadowToast.getTextOfLatestToast());

		// The delete is made as the other member of the thread.
		me.ask("req_msg_delete", "res_msg_delete", new JSONObject().put("memberMsgId", thread.getInt("id"))
				.put("myMemberObj", new JSONObject().put("id", thread.getInt("other_id"))));
		EditText edit = replyRow(list).findViewById(R.id.mail_detail_row_edit_msg);
		edit.setText("third");
		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_send));
		Host.waitFor(() -> text(R.string.server_msg_mail_deny).equals(ShadowToast.getTextOfLatestToast()));
		// The refused reply was not stored; the thread still holds its two messages.
		assertEquals(2, threads(me).getJSONObject(0).getInt("msg_count"));

		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_mode));
		// Note mode with nothing drawn is refused, and the send button stays visible for another
		// try.
		Host.press(replyRow(list).findViewById(R.id.mail_detail_row_btn_send));
		Host.waitFor(() -> text(R.string.chat_err_spen_no_content).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, replyRow(list).findViewById(R.id.mail_detail_row_btn_send).getVisibility());
		me.close();
	}

	/** A report is confirmed and kept with the thread still listed; a confirmed delete closes and the server hides it. */
	@Test
	public void reportKeepsTheThreadAndDeleteHidesIt() throws Exception {
		Host.Other me = member("delete");
		JSONObject thread = newThread(me, "first");
		// Waits for a single row for this one-message thread.
		MailDetailActivity activity = openThread(me, thread, 1);
		shadowOf(activity).clickMenuItem(R.id.action_mail_detail_report);
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> text(R.string.mail_result_report).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mail_detail_list).getVisibility());
		// After the report the thread is still first in the member's list.
		assertEquals(thread.getInt("id"), threads(me).getJSONObject(0).getInt("id"));

		shadowOf(activity).clickMenuItem(R.id.action_mail_detail_delete);
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(activity::isFinishing);
		assertEquals(text(R.string.mail_result_delete), ShadowToast.getTextOfLatestToast());
		// The delete leaves the member no threads.
		assertEquals(0, threads(me).length());
		me.close();
	}

	private static NewMailActivity newMail(Host.Other me) {
		return Robolectric.buildActivity(NewMailActivity.class,
				new Intent().putExtra("memberExpr", me.member.getSerialized())).setup().get();
	}

	/** A text goes to the other gender, a note (after the switch) to the same gender, leaving no copy on shared storage; each success closes. */
	@Test
	public void newMailGoesToAStrangerOfTheChosenGender() throws Exception {
		Host.Other me = member("new");
		Host.bindSocketService();
		NewMailActivity activity = newMail(me);
		((EditText) activity.findViewById(R.id.new_mail_edit_msg)).setText("hello stranger");
		// With the default match the text goes to the other gender, here the female stranger.
		Host.press(activity.findViewById(R.id.new_mail_btn_send));
		Host.waitFor(activity::isFinishing);
		assertEquals(text(R.string.mail_result_success), ShadowToast.getTextOfLatestToast());
		JSONObject thread = threads(me).getJSONObject(0);
		assertEquals("hello stranger", thread.getString("last_msg"));
		assertEquals(Member.GENDER_FEMALE, thread.getInt("other_gender"));

		NewMailActivity note = newMail(me);
		// The switch changes the match to the same gender, and its label says so.
		note.findViewById(R.id.new_mail_layout_switch).performClick();
		assertEquals(text(R.string.mail_new_gender_same), ((TextView) note.findViewById(R.id.new_mail_txt_match_type)).getText());
		Host.press(note.findViewById(R.id.new_mail_btn_mode));
		View canvas = note.findViewById(R.id.new_mail_view_normal_note);
		// The note canvas has a size only after layout, so drawing waits for it.
		Host.waitFor(() -> canvas.getWidth() > 0);
		draw(canvas);
		Host.press(note.findViewById(R.id.new_mail_btn_send));
		Host.waitFor(note::isFinishing);
		// No ranchatplus/test.png is left on external storage once the note is sent.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ranchatplus/test.png").exists());
		thread = threads(me).getJSONObject(0);
		assertEquals(Message.TYPE_NOTE, thread.getInt("last_msg_type"));
		assertEquals(Member.GENDER_MALE, thread.getInt("other_gender"));
		// The text thread and the note thread are both listed.
		assertEquals(2, threads(me).length());
		me.close();
	}

	/** An empty text or note is refused on the spot, a refusal by the server (a member it does not know) shows its reason; the screen stays. */
	@Test
	public void newMailRefusalsKeepTheScreen() throws Exception {
		Host.bindSocketService();
		// The id Integer.MAX_VALUE and this fb_id belong to no member the server knows.
		String unknownToServer = "{\"id\":2147483647,\"fb_id\":\"MailTest-gone\",\"gcm_id\":\"\",\"gender\":1}";
		NewMailActivity activity = Robolectric.buildActivity(NewMailActivity.class,
				new Intent().putExtra("memberExpr", unknownToServer)).setup().get();
		View send = activity.findViewById(R.id.new_mail_btn_send);
		Host.press(send);
		// The empty text is refused on the screen before any request.
		assertEquals(text(R.string.mail_err_text_empty), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.new_mail_edit_msg)).setText("hello");
		Host.press(send);
		// A non-empty text reaches the server, which refuses it for the unknown member.
		Host.waitFor(() -> text(R.string.server_msg_request_not_available).equals(ShadowToast.getTextOfLatestToast()));

		Host.press(activity.findViewById(R.id.new_mail_btn_mode));
		Host.press(send);
		Host.waitFor(() -> text(R.string.chat_err_spen_no_content).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, send.getVisibility());
		// None of the refusals closes the screen.
		assertTrue(!activity.isFinishing());
	}
}
