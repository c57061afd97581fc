/*
 * Drives the settings screen under Robolectric and checks each setting twice: once in what the
 * screen shows, and once in the shared preference it writes. Buttons are clicked through
 * Host.press and dialogs are answered through Host.answerDialog, so each check reads the latest
 * dialog or toast right after the action that raised it. The vibration and logout tests also go
 * through the chat server, which is started once for the class. The vibration test causes real
 * push deliveries and reads back the notification that arrives.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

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
public class SettingActivityTest {
	/**
	 * The application context, used for resource strings and for preference reads and writes that
	 * need no activity.
	 */
	private final Context mCtx = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test in the class; the vibration and logout tests reach the server
		// through Host.
		Host.startServer();
	}

	/**
	 * setup() takes a new activity through create, start and resume, so a second launch re-reads
	 * whatever an earlier one saved.
	 */
	private static SettingActivity launch() {
		return Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
	}

	private String text(int resId) {
		return mCtx.getString(resId);
	}

	private static String shown(SettingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks one keypad button per character in the latest dialog, finding the id field
	 * dialog_password_type_btn_<c> by reflection; "12" clicks dialog_password_type_btn_1 then
	 * dialog_password_type_btn_2. A character with no such field throws NoSuchFieldException.
	 */
	private static void type(String keys) throws Exception {
		for (char c : keys.toCharArray())
			ShadowDialog.getLatestDialog().findViewById(R.id.class.getField("dialog_password_type_btn_" + c).getInt(null)).performClick();
	}

	/**
	 * Cancels all notifications first, so that a notification left by an earlier delivery cannot
	 * satisfy the wait. Then it expects exactly one push to be delivered for me's GCM id, polls
	 * until notification 1 exists, and returns its vibrate pattern.
	 */
	private long[] deliveredVibration(Host.Other me) throws Exception {
		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		assertEquals(1, Host.deliverPushes(me.member.getGcmId()));
		Host.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		return shadowOf(nm).getNotification(1).vibrate;
	}

	/** The look switch keeps bright/dark in IS_BRIGHT and shows it; the version is global + detail version. */
	@Test
	public void lookSwitchAndVersion() {
		SettingActivity activity = launch();
		assertEquals(text(R.string.global_version) + text(R.string.detail_version), shown(activity, R.id.setting_txt_version));
		assertEquals(text(R.string.setting_interface_bright), shown(activity, R.id.setting_txt_interface_state));
		activity.findViewById(R.id.setting_layout_switch).performClick();
		assertEquals("off", JdHelper.getSharedPreference(activity, "IS_BRIGHT"));
		assertEquals(text(R.string.setting_interface_dark), shown(activity, R.id.setting_txt_interface_state));
		// A new launch also shows dark, so the screen takes its state from IS_BRIGHT rather than
		// from the earlier activity.
		assertEquals(text(R.string.setting_interface_dark), shown(launch(), R.id.setting_txt_interface_state));
		// A second click must flip the value back, so the switch toggles rather than only turning
		// the setting off.
		activity.findViewById(R.id.setting_layout_switch).performClick();
		assertEquals("on", JdHelper.getSharedPreference(activity, "IS_BRIGHT"));
	}

	/** Vibration off (IS_VIBE) gives pushed notifications the pattern {0,0}; on again, the 400/200 pattern. */
	@Test
	public void vibrationSwitchReachesNotifications() throws Exception {
		Host.Other me = new Host.Other("setting-vibe-me", Member.GENDER_MALE), other = new Host.Other("setting-vibe-other", Member.GENDER_FEMALE);
		SettingActivity activity = launch();
		assertEquals(text(R.string.setting_notification_vibe), shown(activity, R.id.setting_txt_alarm_state));
		activity.findViewById(R.id.setting_layout_alarm_switch).performClick();
		assertEquals("off", JdHelper.getSharedPreference(activity, "IS_VIBE"));
		assertEquals(text(R.string.setting_notification_none), shown(activity, R.id.setting_txt_alarm_state));
		// Both users send req_act with match_type 32; the next step expects exactly one push
		// waiting for me as a result.
		for (Host.Other o : new Host.Other[] { me, other })
			o.ask("req_act", "res_act", new JSONObject().put("memberObj", o.json()).put("device_type", 0).put("match_type", 32));
		assertArrayEquals(new long[] { 0, 0 }, deliveredVibration(me));
		// Vibration is on again before the next push is caused, so that push must carry the
		// 400/200 pattern.
		activity.findViewById(R.id.setting_layout_alarm_switch).performClick();
		// Takes the id of the first chat listed for me and accepts it through req_chat; the one
		// push that follows is expected from that acceptance.
		int chatId = me.ask("req_req_chat_list", "res_req_chat_list", new JSONObject().put("memberPk", me.member.getId()))
				.getJSONArray("chatList").getJSONObject(0).getInt("id");
		me.ask("req_chat", "res_chat", new JSONObject().put("chatId", chatId).put("accept", true).put("memberObj", me.json())
				.put("otherMemberId", other.member.getId()));
		assertArrayEquals(new long[] { 400, 200, 400, 200 }, deliveredVibration(me));
		me.close();
		other.close();
	}

	/** Logout (yes in its dialog; no keeps it) forgets LOGIN_EXPR, so the next launch does no fast login. */
	@Test
	public void logoutEndsFastLogin() throws Exception {
		// A serialized member is stored as LOGIN_EXPR beforehand, so that the negative answer can
		// be shown to keep it and the positive answer to forget it.
		JdHelper.setSharedPreference(mCtx, "LOGIN_EXPR", Host.login("setting-logout", Member.GENDER_MALE, "gcm-x").getSerialized());
		SettingActivity activity = launch();
		Host.press(activity.findViewById(R.id.setting_btn_logout));
		assertEquals(text(R.string.setting_facebook_confirm_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// The facebook id read back must be the one the member was stored with, so the no answer
		// left the stored login untouched.
		assertEquals("setting-logout", Member.getDeserialized(JdHelper.getSharedPreference(mCtx, "LOGIN_EXPR")).getFacebookId());
		Host.press(activity.findViewById(R.id.setting_btn_logout));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", JdHelper.getSharedPreference(mCtx, "LOGIN_EXPR"));
		assertEquals(text(R.string.setting_facebook_confirm_result), ShadowToast.getTextOfLatestToast());
		// LoginActivity is launched with ACTION_MAIN, as from the launcher. With no stored login
		// it must show the plain info text and start no service, meaning no fast login happens.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(text(R.string.login_info), ((TextView) login.findViewById(R.id.login_txt_info)).getText().toString());
		assertNull(shadowOf(login).getNextStartedService());
	}

	/** The lock password is entered twice (a mismatch is refused and keeps the old one); 0000 clears it. */
	@Test
	public void lockPasswordTwiceAnd0000Clears() throws Exception {
		SettingActivity activity = launch();
		Host.press(activity.findViewById(R.id.setting_btn_password));
		assertEquals(text(R.string.setting_password_dlg_1_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		type("1234");
		// Four presses finish the first entry, and the confirming dialog becomes the latest
		// dialog.
		assertEquals(text(R.string.setting_password_dlg_2_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		type("1234");
		assertEquals("1234", JdHelper.getSharedPreference(activity, "PASSWORD"));
		assertEquals(text(R.string.setting_password_result_ok), ShadowToast.getTextOfLatestToast());
		Host.press(activity.findViewById(R.id.setting_btn_password));
		// 5678 followed by 5679 do not match, so PASSWORD stays 1234 and the fail toast shows.
		type("5678");
		type("5679");
		assertEquals("1234", JdHelper.getSharedPreference(activity, "PASSWORD"));
		assertEquals(text(R.string.setting_password_result_fail), ShadowToast.getTextOfLatestToast());
		Host.press(activity.findViewById(R.id.setting_btn_password));
		// 0000 typed once clears PASSWORD, and no confirming entry is typed.
		type("0000");
		assertEquals("", JdHelper.getSharedPreference(activity, "PASSWORD"));
		assertEquals(text(R.string.setting_password_result_delete), ShadowToast.getTextOfLatestToast());
	}
}
