/*
 * Runs the Facebook profile lookup and the server login off the UI thread and reports back through
 * a Handler. run() reads "/me", maps the gender, sends a JSON query to the login endpoint and
 * parses the reply. Every outcome is posted as a Message whose Bundle handleMessage turns into a
 * Member or an onFail call. mHandler is created in a field initializer, so it is bound to the
 * Looper of the thread that constructs the LoginThread, and the listener's callbacks run on that
 * thread.
 */
package com.fenrinia.ranchatplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.Facebook;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginThread extends Thread {
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_FAIL = 1;

	private String mGcmId;
	private String mLocale;
	private String mVersion;

	public interface LoginResultListener {
		public abstract void onSuccess(Member m);

		public abstract void onFail(String cause, boolean isExit);
	}

	private LoginResultListener mListener = null;
	private Facebook mFacebook = null;

	public LoginThread(Facebook fb, String gcmId, String locale, String version, LoginResultListener listener) {
		mListener = listener;
		mFacebook = fb;
		mGcmId = gcmId;
		mLocale = locale;
		mVersion = version;
	}

	@Override
	public void run() {
		try {
			String meExpr = mFacebook.request("/me");

			JSONObject myJsonObj = new JSONObject(meExpr);
			String fbIdExpr = myJsonObj.getString("id");
			int gender = Member.GENDER_FEMALE;

			String fbGenderExpr = "";

			try {
				fbGenderExpr = myJsonObj.getString("gender");
			} catch (Exception exGender) {
				// A profile with no gender aborts the login; the outer catch turns this message
				// into a non-fatal failure.
				throw new Exception("페이스북에 성별 정보가 없습니다!");
			}

			// Only the exact string "male" maps to GENDER_MALE; any other value, such as "female"
			// or an unexpected one, maps to GENDER_FEMALE.
			if (fbGenderExpr.compareTo("male") == 0) {
				gender = Member.GENDER_MALE;
			} else {
				gender = Member.GENDER_FEMALE;
			}

			JSONObject paramObj = new JSONObject();
			paramObj.put("fbid", fbIdExpr);
			paramObj.put("gender", gender);
			paramObj.put("gcmid", mGcmId);
			paramObj.put("locale", mLocale);
			paramObj.put("version", mVersion);

			// The whole parameter object is serialized, URL-encoded as UTF-8 and sent as the
			// single "json" query parameter.
			String url = "https://chat-server.example/~app/do_login.php?json=" + URLEncoder.encode(paramObj.toString(), "utf8");

			String content = JdHelper.getRemoteContent(url);

			JSONObject resultJson = new JSONObject(content);
			// The reply must contain a boolean "success"; when it is false, "cause" and "isExit"
			// are passed on unchanged.
			if (!resultJson.getBoolean("success")) {
				String cause = resultJson.getString("cause");
				boolean isExit = resultJson.getBoolean("isExit");
				sendMessage(MSG_FAIL, cause, isExit);
			} else {
				Message m = Message.obtain(mHandler, MSG_SUCCESS);
				Bundle b = new Bundle();
				b.putString("fb_id", resultJson.getString("fb_id"));
				b.putInt("id", resultJson.getInt("id"));
				b.putString("gcm_id", resultJson.getString("gcm_id"));
				// Gender is taken from the locally computed value, not from the server reply.
				b.putInt("gender", gender);
				m.setData(b);
				mHandler.sendMessage(m);
			}

		} catch (Exception ex) {
			// Any exception, including a malformed reply or a missing key, becomes a non-fatal
			// failure; the fixed fallback text is used only when the exception has no message.
			String errMsg = "네트워크 장애가 발생하였습니다.";
			if (ex.getMessage() != null) {
				errMsg = ex.getMessage();
			}

			sendMessage(MSG_FAIL, errMsg, false);

		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			switch (msg.what) {

			case MSG_SUCCESS:
				Member m = new Member();

				m.setFacebookId(b.getString("fb_id"));
				m.setId(b.getInt("id"));
				m.setGcmId(b.getString("gcm_id"));
				m.setGender(b.getInt("gender"));

				mListener.onSuccess(m);
				break;

			case MSG_FAIL:

				boolean isExit = b.getBoolean("isExit");
				String msgStr = b.getString("msg");

				mListener.onFail(msgStr, isExit);
				break;
			}

		}
	};

	/**
	 * Packs the "msg" and "isExit" keys that the MSG_FAIL branch of handleMessage reads.
	 */
	private void sendMessage(int what, String msg, boolean isExit) {
		Message m = Message.obtain(mHandler, what);
		Bundle b = new Bundle();
		b.putString("msg", msg);
		b.putBoolean("isExit", isExit);

		m.setData(b);
		mHandler.sendMessage(m);
	}
}
