package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	private static LoginActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Signs in through the login button and plays GCM's part for the registration. */
	private static LoginActivity pressLogin(String fbId, String gender) {
		Facebook.setProfile(fbId, gender);
		JdHelper.setSharedPreference(RuntimeEnvironment.getApplication(), "IS_AGREED", "TRUE");
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		Host.deliver(shadowOf(activity).getNextStartedService());
		return activity;
	}

	@Test
	public void firstLaunchAsksAgreementAndDenyCloses() {
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.dialog_privary_agreement), shadowOf(dialog).getMessage().toString());
		Host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreeingGoesOnToSignIn() {
		LoginActivity activity = launch();
		Host.press(activity.findViewById(R.id.login_btn_login));
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("TRUE", JdHelper.getSharedPreference(activity, "IS_AGREED"));
		assertNotNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void firstLoginOpensMainWithTheMember() {
		LoginActivity activity = pressLogin("login-first", "female");
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Member member = Member.getDeserialized(main.getStringExtra("memberExpr"));
		assertEquals("login-first", member.getFacebookId());
		assertEquals(Member.GENDER_FEMALE, member.getGender());
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(activity), member.getGcmId());
		assertEquals(main.getStringExtra("memberExpr"), JdHelper.getSharedPreference(activity, "LOGIN_EXPR"));
	}

	@Test
	public void profileWithoutGenderShowsItsMessage() {
		LoginActivity activity = pressLogin("login-nogender", null);
		TextView state = activity.findViewById(R.id.login_txt_info);
		Host.waitFor(() -> state.getText().toString().equals("페이스북에 성별 정보가 없습니다!"));
		assertTrue(activity.findViewById(R.id.login_btn_login).isEnabled());
	}
}
