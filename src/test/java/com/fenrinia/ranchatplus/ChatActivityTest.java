/*
 * Drives ChatActivity under Robolectric against a local server that Host starts once for the
 * class, with the socket service bound again before every test. Each test first pairs two
 * Host.Other members through startChat. It may post words as the partner with say, then opens the
 * chat screen with open, which waits for the loading view to hide before any row is read. Rows are
 * read through the list adapter with word, row and rowText, which accept negative positions
 * counted from the end. The server side is checked with serverWords, upload and image. pair sets
 * me, other and chatId, and open uses them and sets screen, so pair must run before open in every
 * test.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Set by pair: me is the member whose screen is opened, other is the partner who talks to it
	 * from the server side.
	 */
	private Host.Other me, other;
	private int chatId;
	/**
	 * Controller of the most recently opened screen; tests pause and resume through it around
	 * picked results and pushes that arrive in the background.
	 */
	private ActivityController<ChatActivity> screen;

	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	/**
	 * Runs before every test, so each test starts with the socket service bound no matter what an
	 * earlier test did.
	 */
	@Before
	public void bind() {
		Host.bindSocketService();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/**
	 * Both members send req_act with match_type 29 so the server matches them. The chat id is then
	 * taken from a's pushes, and a accepts with b as the other member. Returns the new chat id;
	 * ChatListActivityTest reuses this helper.
	 */
	static int startChat(Host.Other a, Host.Other b) throws Exception {
		for (Host.Other o : new Host.Other[] { a, b })
			o.ask("req_act", "res_act", new JSONObject().put("memberObj", o.json()).put("match_type", 29));
		// The id comes from the first element of a's pushes, so a must have no earlier push
		// waiting when the match is made.
		int id = a.pushes().getJSONObject(0).getInt("chatId");
		a.ask("req_chat", "res_chat", new JSONObject().put("chatId", id).put("accept", true).put("memberObj", a.json())
				.put("otherMemberId", b.member.getId()));
		// The pushes left by the match and the accept are read off both members here and their
		// content is not used.
		a.pushes();
		b.pushes();
		return id;
	}

	/**
	 * Member names carry the class and test name, so every test gets its own pair. The partner is
	 * always female, which the partner notice row in showsRecentWordsAndSendsText depends on.
	 */
	private void pair(String name) throws Exception {
		me = new Host.Other("ChatActivityTest-" + name, Member.GENDER_MALE);
		other = new Host.Other("ChatActivityTest-" + name + "-o", Member.GENDER_FEMALE);
		chatId = startChat(me, other);
	}

	/**
	 * prev is passed as isPrevChat; true opens the chat as a previous one, which
	 * exitDeleteAndReport expects to be read-only. The method returns only after the loading view
	 * is GONE, so the adapter already holds the loaded words.
	 */
	private ChatActivity open(boolean prev) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatId", chatId)
				.putExtra("memberExpr", me.member.getSerialized())
				.putExtra("otherMemberExpr", other.member.getSerialized()).putExtra("isPrevChat", prev);
		screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity activity = screen.get();
		Host.waitFor(() -> activity.findViewById(R.id.chat_layout_loading).getVisibility() == View.GONE);
		return activity;
	}

	private static ListView list(ChatActivity a) {
		return a.findViewById(R.id.chat_list);
	}

	/**
	 * A negative i counts from the end: with 4 items, -1 reads position 3, which is the newest
	 * word.
	 */
	private static Word word(ChatActivity a, int i) {
		ListView l = list(a);
		return (Word) l.getAdapter().getItem(i < 0 ? l.getAdapter().getCount() + i : i);
	}

	/**
	 * Builds a fresh row view through getView with no view to recycle, so the row reflects the
	 * word's current state, such as its sent mark.
	 */
	private static View row(ChatActivity a, int i) {
		ListView l = list(a);
		return l.getAdapter().getView(i < 0 ? l.getAdapter().getCount() + i : i, null, l);
	}

	private static String rowText(ChatActivity a, int i, int id) {
		return ((TextView) row(a, i).findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server for the chat's recent words as seen by o and returns its wordList, so tests
	 * can check what was really stored.
	 */
	private JSONArray serverWords(Host.Other o) throws Exception {
		return o.ask("req_recent_word_list", "res_recent_word_list",
				new JSONObject().put("memberObj", o.json()).put("chatId", chatId).put("maxWordId", 0)).getJSONArray("wordList");
	}

	/**
	 * Posts a word as o through req_msg, with id and target_member_id set to 0. Tests use type 1
	 * with imgId 0 for text and type 7 with an uploaded image id for a picture. Returns the
	 * server's reply.
	 */
	static JSONObject say(Host.Other o, int chat, int type, String msg, int imgId) throws Exception {
		JSONObject w = new JSONObject().put("id", 0).put("chat_id", chat).put("member_id", o.member.getId())
				.put("msg", msg).put("target_member_id", 0).put("img_id", imgId).put("word_type", type);
		return o.ask("req_msg", "res_msg", new JSONObject().put("wordObj", w).put("myMemberObj", o.json()).put("listIndex", 0));
	}

	/** Recent words with the partner-country notice first; a sent text gets its mark and time; empty text is refused. */
	@Test
	public void showsRecentWordsAndSendsText() throws Exception {
		pair("send");
		say(other, chatId, 1, "안녕하세요", 0);
		ChatActivity activity = open(false);
		// Three rows: the partner notice, the server's new-chat notice and the partner's word, in
		// that order.
		assertEquals(3, list(activity).getAdapter().getCount());
		assertEquals(Color.rgb(246, 246, 246), ((ColorDrawable) activity.findViewById(R.id.chat_layout_root).getBackground()).getColor());
		assertEquals("상대방은 여성이며 South Korea에서 접속했습니다.", rowText(activity, 0, R.id.chat_row_txt_noti));
		assertEquals(text(R.string.server_msg_new_chat), rowText(activity, 1, R.id.chat_row_txt_noti));
		assertEquals("안녕하세요", rowText(activity, 2, R.id.chat_row_txt_other_msg));

		EditText edit = activity.findViewById(R.id.chat_edit);
		edit.setText("반가워요");
		Host.press(activity.findViewById(R.id.chat_btn_send));
		// The field is cleared as soon as send is pressed, before the server has answered.
		assertEquals("", edit.getText().toString());
		// The row appears before the server confirms it; waiting for isMyWordSent makes the later
		// checks on the progress view and the time hold.
		Host.waitFor(() -> word(activity, -1).isMyWordSent());
		View mine = row(activity, -1);
		assertEquals("반가워요", ((TextView) mine.findViewById(R.id.chat_row_txt_my_msg)).getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.chat_row_prog_my_sent).getVisibility());
		assertEquals(JdHelper.getTimeExpr(activity, word(activity, -1).getRegDate().getTimeInMillis()),
				((TextView) mine.findViewById(R.id.chat_row_txt_my_receive_time)).getText().toString());
		// The last stored word on the server must be this text, sent by me.
		JSONObject stored = serverWords(other).getJSONObject(serverWords(other).length() - 1);
		assertEquals("반가워요", stored.getString("msg"));
		assertEquals(me.member.getId(), stored.getInt("member_id"));

		// The field is empty now, so this press is refused with a toast and the count stays at 4,
		// the three loaded rows plus the sent one.
		Host.press(activity.findViewById(R.id.chat_btn_send));
		assertEquals(text(R.string.chat_err_msg_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(4, list(activity).getAdapter().getCount());
	}

	/** Pen mode is kept in INPUT_MODE; a drawing is cropped, uploaded and sent as a note; an empty canvas is refused. */
	@Test
	public void penNoteIsUploadedAndSent() throws Exception {
		pair("pen");
		ChatActivity activity = open(false);
		Host.press(activity.findViewById(R.id.chat_btn_pen));
		// The mode is saved to the shared preference, so a later screen would open in pen mode
		// too.
		assertEquals("PEN", JdHelper.getSharedPreference(activity, "INPUT_MODE"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_layout_input_pen).getVisibility());
		View send = activity.findViewById(R.id.chat_btn_send_pen);
		Host.press(send);
		// Pressing send on an untouched canvas only shows the no-content toast.
		Host.waitFor(() -> text(R.string.chat_err_spen_no_content).equals(ShadowToast.getTextOfLatestToast()));

		NormalDrawView canvas = activity.findViewById(R.id.chat_view_normal_note);
		// The view gets an explicit 300 by 200 layout so touch events land inside it.
		canvas.layout(0, 0, 300, 200);
		// A stroke from (30,40) to (150,120) spans 120 px across, so the cropped note must be
		// wider than 120 and still narrower and shorter than the canvas.
		draw(canvas, 30, 40, 150, 120);
		Host.press(send);
		Host.waitFor(() -> word(activity, -1).getType() == 8 && word(activity, -1).isMyWordSent());
		JSONObject stored = serverWords(other).getJSONObject(serverWords(other).length() - 1);
		assertEquals(8, stored.getInt("word_type"));
		// Type 8 marks a pen note; the uploaded image is downloaded by its img_id to check that it
		// was cropped.
		Bitmap note = image(stored.getInt("img_id"));
		assertTrue(note.getWidth() > 120 && note.getWidth() < 300 && note.getHeight() < 200);

		// Pressing the pen button again while in pen mode switches back to TEXT and shows the text
		// input.
		Host.press(activity.findViewById(R.id.chat_btn_pen_pen));
		assertEquals("TEXT", JdHelper.getSharedPreference(activity, "INPUT_MODE"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_layout_input_text).getVisibility());
	}

	/** A picture is picked from the album, uploaded and sent as a type 7 word; a later resume reloads the words; a refused upload drops its row. */
	@Test
	public void albumPictureIsUploadedAndSent() throws Exception {
		pair("album");
		ChatActivity activity = open(false);
		popup(activity, R.id.action_chat_popup_image);
		// peekNextStartedActivityForResult leaves the request in place so its intent can be
		// answered below.
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = File.createTempFile("pick", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(64, 40));
		}
		// The screen is paused before the result arrives and resumed after it, as Android does
		// when an activity returns from the picker.
		screen.pause();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		screen.resume();
		Host.waitFor(() -> word(activity, -1).getType() == 7 && word(activity, -1).isMyWordSent());
		JSONObject stored = serverWords(other).getJSONObject(serverWords(other).length() - 1);
		assertEquals(7, stored.getInt("word_type"));
		assertEquals(me.member.getId(), stored.getInt("member_id"));
		// The picked picture is 64 by 40, and the stored image keeps its 40 px height.
		assertEquals(40, image(stored.getInt("img_id")).getHeight());

		// A word posted while the screen is paused appears only after the resume, which shows that
		// resuming reloads the words.
		screen.pause();
		say(other, chatId, 1, "사진 잘 봤어요", 0);
		screen.resume();
		Host.waitFor(() -> "사진 잘 봤어요".equals(word(activity, -1).getMsg()));

		int count = list(activity).getAdapter().getCount();
		popup(activity, R.id.action_chat_popup_image);
		pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// An empty file cannot be decoded as a picture, so the upload fails. The toast is shown
		// and the row count returns to what it was before, so the pending row was removed.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(File.createTempFile("empty", ".png"))));
		Host.waitFor(() -> "사진 전송에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(count, list(activity).getAdapter().getCount());
	}

	/** Asking the partner for the profile picture pushes the ask; allowing a pushed ask stores a type 5 word for the partner. */
	@Test
	public void profilePictureAskedAndAllowed() throws Exception {
		pair("profile");
		ChatActivity activity = open(false);
		popup(activity, R.id.action_chat_popup_profile);
		// Confirms the ask dialog; the partner then receives a res_ask_profile_img push whose
		// wordObj is a JSON string naming me as its member_id.
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(me.member.getId(), new JSONObject(awaitPush(other, "res_ask_profile_img").getString("wordObj"))
				.getInt("member_id"));

		// Now the partner asks me; delivering my pushes adds exactly one ask row with allow and
		// deny controls.
		other.ask("req_ask_profile_img", "res_profile_img",
				new JSONObject().put("chatId", chatId).put("myMemberObj", other.json()));
		int count = list(activity).getAdapter().getCount();
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> list(activity).getAdapter().getCount() == count + 1);
		View ask = row(activity, -1);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.chat_row_layout_select).getVisibility());
		// Allowing removes the ask row and sends a type 5 word whose msg is my profile picture
		// address.
		Host.press(ask.findViewById(R.id.chat_row_btn_allow));
		assertEquals(count, list(activity).getAdapter().getCount());
		JSONObject profile = new JSONObject(awaitPush(other, "res_msg").getString("wordObj"));
		assertEquals(5, profile.getInt("word_type"));
		assertEquals("http://graph.facebook.com/" + me.member.getFacebookId() + "/picture", profile.getString("msg"));
	}

	/** Exit ends the chat at the server; the previous chat is read-only and delete drops it; a report bars the partner. */
	@Test
	public void exitDeleteAndReport() throws Exception {
		pair("exit");
		ChatActivity activity = open(false);
		popup(activity, R.id.action_chat_popup_exit);
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The screen is finishing right after the confirm, and the partner is pushed res_chat_exit
		// for this chat.
		assertTrue(activity.isFinishing());
		assertEquals(chatId, awaitPush(other, "res_chat_exit").getInt("chatId"));

		// The same chat reopened as a previous chat hides the input box, and its menu offers
		// delete instead of exit.
		ChatActivity prev = open(true);
		assertEquals(View.GONE, prev.findViewById(R.id.chat_layout_box).getVisibility());
		Menu menu = new RoboMenu(prev);
		prev.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_chat_delete).isVisible() && !menu.findItem(R.id.action_chat_exit).isVisible());
		shadowOf(prev).clickMenuItem(R.id.action_chat_delete);
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> prev.isFinishing());
		assertEquals(text(R.string.chat_delete_result), ShadowToast.getTextOfLatestToast());
		// After delete, the server returns no chats for me.
		assertEquals(0, me.ask("req_chat_list", "res_chat_list", new JSONObject().put("memberObj", me.json()))
				.getJSONArray("chatList").length());

		// A fresh pair is needed because the first chat was deleted.
		pair("report");
		ChatActivity live = open(false);
		shadowOf(live).clickMenuItem(R.id.action_chat_report);
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> live.isFinishing());
		assertEquals(text(R.string.chat_report_result), ShadowToast.getTextOfLatestToast());
		// Logging in as the reported partner now answers isExit true, which shows the report
		// barred them.
		JSONObject login = new JSONObject().put("fbid", other.member.getFacebookId()).put("gender", 0).put("gcmid", "x");
		assertTrue(new JSONObject(JdHelper.getRemoteContent("https://chat-server.example/~app/do_login.php?json="
				+ URLEncoder.encode(login.toString(), "utf8"))).getBoolean("isExit"));
	}

	/** A word pushed for the open chat becomes a row, one for another chat is only kept as unread; the partner's exit closes the screen. */
	@Test
	public void pushedWordsAppearAndPartnerExitCloses() throws Exception {
		pair("push");
		Host.Other third = new Host.Other("ChatActivityTest-push-t", Member.GENDER_FEMALE);
		// A second chat with a third member lets the test send a word that does not belong to the
		// open chat.
		int otherChat = startChat(me, third);
		ChatActivity activity = open(false);
		say(other, chatId, 1, "잘 지내요?", 0);
		say(third, otherChat, 1, "다른 채팅", 0);
		Host.deliverPushes(me.member.getGcmId());
		// Three rows: the two notices and the partner's pushed word; the word for the other chat
		// adds no row.
		Host.waitFor(() -> list(activity).getAdapter().getCount() == 3);
		assertEquals("잘 지내요?", rowText(activity, -1, R.id.chat_row_txt_other_msg));
		// The other chat's word is kept only in the local database, where it counts as unread.
		Host.waitFor(() -> new DBHandler(activity).getWordCountByChatId(otherChat) == 1);

		other.ask("req_chat_exit", "res_chat_exit",
				new JSONObject().put("myMemberObj", other.json()).put("chatId", chatId));
		Host.deliverPushes(me.member.getGcmId());
		Host.waitFor(() -> activity.isFinishing());
		assertEquals(text(R.string.chat_other_chat_exit), ShadowToast.getTextOfLatestToast());
		// The partner's exit closes the screen with a toast and leaves the rows as they were.
		assertEquals(3, list(activity).getAdapter().getCount());
	}

	/** Tapping a picture opens its detail, which downloads it, downloads again on refresh and saves it. */
	@Test
	public void pictureDetailShowsRefreshesAndSaves() throws Exception {
		pair("detail");
		// The picture is uploaded directly, and its id goes into a type 7 word from the partner.
		int imgId = upload(png(64, 40));
		say(other, chatId, 7, "사진", imgId);
		ChatActivity activity = open(false);
		// Rows load their pictures in the background, so the tap waits until the bitmap has
		// arrived.
		Host.waitFor(() -> word(activity, -1).getBitmap() != null);
		row(activity, -1).findViewById(R.id.chat_row_img_other).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The detail screen gets the full-size address, with thumb set to 0, for this image id.
		assertEquals("http://chat-images.example/get_image.php?imgid=" + imgId + "&thumb=0", intent.getStringExtra("imgAddr"));

		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		ImageView img = detail.findViewById(R.id.image_detail_img);
		Host.waitFor(() -> img.getVisibility() == View.VISIBLE);
		assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		shadowOf(detail).clickMenuItem(R.id.action_image_detail_refresh);
		// Refresh shows the loading view again until a new download has finished.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.image_detail_layout_loading).getVisibility());
		Host.waitFor(() -> img.getVisibility() == View.VISIBLE);
		shadowOf(detail).clickMenuItem(R.id.action_image_detail_download);
		assertEquals(text(R.string.detail_picture_saved), ShadowToast.getTextOfLatestToast());
		// Saving writes the picture under the public pictures folder in a ranchatplus subfolder,
		// and the saved file keeps the 40 px height.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ranchatplus")
				.listFiles();
		assertEquals(40, BitmapFactory.decodeStream(new FileInputStream(saved[saved.length - 1])).getHeight());
	}

	/** A drawing under 20 px both ways is refused as too small; a crop keeps a 10 px margin around what is drawn. */
	@Test
	public void smallDrawingIsRefusedAndCropKeepsAMargin() throws Exception {
		pair("small");
		ChatActivity activity = open(false);
		Host.press(activity.findViewById(R.id.chat_btn_pen));
		NormalDrawView canvas = activity.findViewById(R.id.chat_view_normal_note);
		canvas.layout(0, 0, 300, 200);
		// A stroke from (50,50) to (58,55) is 8 by 5 px, below 20 both ways, so send is refused
		// and only the two notice rows remain.
		draw(canvas, 50, 50, 58, 55);
		Host.press(activity.findViewById(R.id.chat_btn_send_pen));
		Host.waitFor(() -> text(R.string.chat_err_spen_small_content).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list(activity).getAdapter().getCount());

		// A 30 by 5 rectangle at (40,40) to (70,45) is cropped with a 10 px margin on each side:
		// 30 + 20 = 50 wide, 5 + 20 = 25 high.
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		new Canvas(drawn).drawRect(40, 40, 70, 45, new Paint());
		Bitmap[] cropped = new Bitmap[1];
		new ImageCropThread(drawn, new ImageCropThread.ResultListener() {
			public void onSuccess(Bitmap b) {
				cropped[0] = b;
			}

			public void onFail(String cause) {
				throw new AssertionError(cause);
			}
		}).start();
		Host.waitFor(() -> cropped[0] != null);
		assertEquals(50, cropped[0].getWidth());
		assertEquals(25, cropped[0].getHeight());
	}

	/** IS_BRIGHT off gives the screen and its rows the dark look. */
	@Test
	public void darkLookColorsScreenAndRows() throws Exception {
		pair("dark");
		say(other, chatId, 1, "어두워요", 0);
		// Set before open, so the screen already starts with the dark look.
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "IS_BRIGHT", "off");
		ChatActivity activity = open(false);
		int dark = Color.rgb(68, 68, 68);
		assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.chat_layout_root).getBackground()).getColor());
		View row = row(activity, -1);
		assertEquals(dark, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(Color.rgb(246, 246, 246),
				((TextView) row.findViewById(R.id.chat_row_txt_other_receive_time)).getCurrentTextColor());
	}

	/**
	 * Opens the more menu and calls its item listener directly with the chosen item. It then idles
	 * the main looper so any dialog or intent the item posts is in place before the caller goes
	 * on.
	 */
	private static void popup(ChatActivity a, int itemId) {
		Host.press(a.findViewById(R.id.chat_btn_more));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls o's pushes until one of msgType turns up; if a batch holds several, the last one is
	 * kept. A JSON failure inside the lambda becomes an AssertionError so it fails the test
	 * instead of retrying.
	 */
	private static JSONObject awaitPush(Host.Other o, String msgType) {
		JSONObject[] found = new JSONObject[1];
		Host.waitFor(() -> {
			try {
				JSONArray pushes = o.pushes();
				for (int i = 0; i < pushes.length(); i++)
					if (msgType.equals(pushes.getJSONObject(i).getString("msgType"))) found[0] = pushes.getJSONObject(i);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Returns a solid blue w by h image as lossless PNG bytes, which tests use as a picture of
	 * known size.
	 */
	private static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Posts the raw PNG bytes to the image server and returns the imgId from its JSON reply.
	 */
	private static int upload(byte[] png) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://chat-images.example/upload_image.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/png");
		c.getOutputStream().write(png);
		return new JSONObject(new String(JdHelper.readBytes(c.getInputStream()), "UTF-8")).getInt("imgId");
	}

	/**
	 * Downloads the image without the thumb parameter and decodes it, so its real size can be
	 * checked.
	 */
	private static Bitmap image(int imgId) throws Exception {
		return BitmapFactory.decodeStream(new URL("http://chat-images.example/get_image.php?imgid=" + imgId).openStream());
	}

	/**
	 * Sends down, move and up at times 0, 5 and 10, which draws one straight stroke from (x1,y1)
	 * to (x2,y2).
	 */
	private static void draw(View v, float x1, float y1, float x2, float y2) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
