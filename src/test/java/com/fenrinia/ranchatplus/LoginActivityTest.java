/*
 * Tests LoginActivity against the running server: the agreement dialog, the first sign-in with a
 * profile and GCM registration, fast login from a stored LOGIN_EXPR, the lock password, and
 * refusals sent by the server. A typical test sets preferences or the profile, launches with the
 * launcher intent, presses login, hands the registration intent the activity started to
 * GCMIntentService through Host.deliver, then waits on the main looper for the next activity or
 * dialog. The server is the only state shared across tests, so each test signs in under its own
 * fbId.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	private static LoginActivity launch() {
		// The same intent the home screen sends.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Signs in through the login button and plays GCM's part for the registration. */
	private static LoginActivity pressLogin(String fbId, String gender) {
		// The fbId and gender set here are what firstLoginOpensMainWithTheMember later finds in
		// the member, so this profile is what the sign-in uses.
		Facebook.setProfile(fbId, gender);
		// IS_AGREED "TRUE" skips the agreement dialog that a first launch shows.
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "IS_AGREED", "TRUE");
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		// Pressing login started the GCM registration service; its intent goes to GCMIntentService
		// as Android would deliver it.
		Host.deliver(shadowOf(activity).getNextStartedService());
		return activity;
	}

	@Test
	public void firstLaunchAsksAgreementAndDenyCloses() {
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog text is compared with the string resource, not with a copy of its wording.
		assertEquals(text(R.string.dialog_privary_agreement), shadowOf(dialog).getMessage().toString());
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreeingGoesOnToSignIn() {
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Agreeing stores the flag and carries on, as the started registration service shows.
		assertEquals("TRUE", JdHelper.getSharedPreference(activity, "IS_AGREED"));
		assertNotNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void firstLoginOpensMainWithTheMember() {
		LoginActivity activity = pressLogin("login-first", "female");
		// MainActivity starts only after the server answers; peek leaves the intent in place for
		// getNextStartedActivity to take.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Member member = Member.getDeserialized(main.getStringExtra("memberExpr"));
		assertEquals("login-first", member.getFacebookId());
		assertEquals(Member.GENDER_FEMALE, member.getGender());
		// The member carries the id that the delivered registration stored.
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(activity), member.getGcmId());
		// The same serialized member is kept as LOGIN_EXPR, which is what the fast login reads on
		// a later launch.
		assertEquals(main.getStringExtra("memberExpr"), JdHelper.getSharedPreference(activity, "LOGIN_EXPR"));
	}

	@Test
	public void profileWithoutGenderShowsItsMessage() {
		// A null gender gives a profile without a gender.
		LoginActivity activity = pressLogin("login-nogender", null);
		TextView state = activity.findViewById(R.id.login_txt_info);
		Host.waitFor(() -> state.getText().toString().equals("페이스북에 성별 정보가 없습니다!"));
		// The login button is enabled again so the user can retry.
		assertTrue(activity.findViewById(R.id.login_btn_login).isEnabled());
	}

	private static Intent fastLogin(Intent intent) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// A registration may not be started on every launch, so it is delivered only when present.
		Intent registration = shadowOf(activity).getNextStartedService();
		if (registration != null) Host.deliver(registration);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The login screen finishes once it has started the next one.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void storeLogin(String fbId) throws Exception {
		// The stored member has gcm id "gcm-old", so a member later carrying the registration id
		// shows that fast login takes the new id.
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "LOGIN_EXPR",
				Host.login(fbId, Member.GENDER_MALE, "gcm-old").getSerialized());
	}

	private static void type(Dialog dialog, String keys) throws Exception {
		// Each character names a keypad button through reflection on R.id: digit c gives
		// dialog_password_type_btn_c and '<' gives the backspace button. For example "19<234"
		// clicks 1, 9, backspace, 2, 3, 4, typing 1234; an unknown character throws
		// NoSuchFieldException.
		for (char c : keys.toCharArray())
			dialog.findViewById(R.id.class.getField("dialog_password_type_btn_" + (c == '<' ? "backspace" : c)).getInt(null)).performClick();
	}

	/** A stored login goes through do_fast_login.php to the main screen, or to the screen a notification asked for. */
	@Test
	public void fastLoginOpensMainOrTheScreenANotificationAsked() throws Exception {
		storeLogin("login-fast");
		Intent main = fastLogin(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Member member = Member.getDeserialized(main.getStringExtra("memberExpr"));
		assertEquals("login-fast", member.getFacebookId());
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), member.getGcmId());
		// actions and screens are parallel arrays; both chat actions land on ChatListActivity.
		String[] actions = { "INTENT_GCM_TO_MAIL_DETAIL", "INTENT_GCM_TO_CHAT_LIST", "INTENT_GCM_TO_CHAT", "INTENT_GCM_TO_MAIN" };
		Class<?>[] screens = { MailActivity.class, ChatListActivity.class, ChatListActivity.class, MainActivity.class };
		for (int i = 0; i < actions.length; i++) {
			// The chatId 7 and the action must come through unchanged to the screen that is
			// opened.
			Intent next = fastLogin(new Intent(actions[i]).putExtra("chatId", 7));
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(actions[i], next.getAction());
			assertEquals(7, next.getIntExtra("chatId", 0));
		}
	}

	/** A stored login that the server does not know shows the server's cause; OK closes the app. */
	@Test
	public void failedFastLoginShowsTheCauseAndCloses() {
		// A stored member with only an fb_id the server has never seen.
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "LOGIN_EXPR", "{\"fb_id\":\"login-unknown\"}");
		LoginActivity activity = launch();
		// Even a fast login that will fail goes through the GCM registration first.
		Host.deliver(shadowOf(activity).getNextStartedService());
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.login_dialog_fail_title), shadowOf(dialog).getTitle().toString());
		// The message is the server's cause, shown as sent.
		assertEquals("회원 정보가 없습니다. 다시 로그인해 주세요.", shadowOf(dialog).getMessage().toString());
		assertEquals(text(R.string.login_fail_retry), ((TextView) activity.findViewById(R.id.login_txt_info)).getText().toString());
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/** A lock password: wrong digits are cleared with a toast, backspace takes one back, the right ones go on to fast login, exit closes. */
	@Test
	public void lockPasswordGuardsTheFastLogin() throws Exception {
		storeLogin("login-locked");
		// A stored PASSWORD makes launch show the password dialog before any fast login.
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "PASSWORD", "1234");
		LoginActivity activity = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PasswordInputDialog && dialog.isShowing());
		// Four wrong digits: a toast, the first field cleared, and no registration started, so
		// fast login waits on the password.
		type(dialog, "1235");
		assertEquals("패스워드가 틀립니다!", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) dialog.findViewById(R.id.dialog_password_type_edit_1)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedService());
		type(dialog, "19<234");
		// The fourth correct digit closes the dialog and starts the registration that fast login
		// needs.
		assertFalse(dialog.isShowing());
		Host.deliver(shadowOf(activity).getNextStartedService());
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// PASSWORD is still stored, so this launch shows the dialog again, and its exit button
		// finishes the screen.
		LoginActivity exited = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_type_btn_exit).performClick();
		assertTrue(exited.isFinishing());
	}

	/** A member reported through the server is refused at sign-in with the server's cause; OK closes the app. */
	@Test
	public void reportedMemberIsRefused() throws Exception {
		Host.Other reported = new Host.Other("login-reported", Member.GENDER_MALE), reporter = new Host.Other("login-reporter", Member.GENDER_FEMALE);
		for (Host.Other o : new Host.Other[] { reported, reporter })
			o.ask("req_act", "res_act", new JSONObject().put("memberObj", o.json()).put("device_type", 0).put("match_type", 31));
		// Throws if the server queued no push for the reported member.
		int chatId = reported.pushes().getJSONObject(0).getInt("chatId");
		reporter.ask("req_report_chat", "res_report_chat", new JSONObject().put("myMemberObj", reporter.json())
				.put("otherMemberObj", reported.json()).put("chatId", chatId));
		// Both sockets are closed before the app signs in as the reported member.
		reported.close();
		reporter.close();
		LoginActivity activity = pressLogin("login-reported", "male");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("신고가 접수되어 이용이 제한된 회원입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
