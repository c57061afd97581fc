/*
 * Runs a login request off the calling thread and hands the server's answer back to a listener
 * through a Handler. run() packs the constructor values into a JSON object and sends it
 * URL-encoded as one query parameter. It parses the JSON reply and posts MSG_SUCCESS or MSG_FAIL
 * with a Bundle. The Handler unpacks that Bundle and calls onSuccess or onFail. Any exception
 * during the request or parsing becomes MSG_FAIL with a fixed message and isExit false.
 */
package com.fenrinia.ranchatplus;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FastLoginThread extends Thread {
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_FAIL = 1;

	public interface FastLoginResultListener {
		void onSuccess(String memberExpr, String cause);
		void onFail(String cause, boolean isExit);
	}

	private FastLoginResultListener mListener = null;

	private String mGcmId;
	private String mFbId;
	private String mVersion;
	private String mLocale;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * listener callbacks run there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int num = msg.what;
			Bundle b = msg.getData();

			if ( num == MSG_SUCCESS ) {
				String memberExpr = b.getString("memberExpr");
				String extraMsg = b.getString("cause");
				mListener.onSuccess(memberExpr, extraMsg);
			}
			else if ( num == MSG_FAIL ) {
				String cause = b.getString("cause");
				boolean isExit = b.getBoolean("isExit");
				mListener.onFail(cause, isExit);
			}
		}
	};

	public FastLoginThread(String fbId, String gcmId, String locale, String version, FastLoginResultListener listener) {
		this.mGcmId = gcmId;
		this.mFbId = fbId;
		this.mListener = listener;
		this.mLocale = locale;
		this.mVersion = version;
	}

	@Override
	public void run() {
		try {
			JSONObject param = new JSONObject();
			param.put("fbid", mFbId);
			param.put("gcmid", mGcmId);
			param.put("device",Chat.DEVICE_ANDROID);
			param.put("locale",this.mLocale);
			param.put("version",this.mVersion);
			
			// The serialized JSON is encoded as UTF-8 so its braces, quotes and commas travel as a
			// single query value.
			String q = "https://login.example/~user/do_fast_login.php?json=" + URLEncoder.encode(param.toString(), "utf8");
			String content = JdHelper.getRemoteContent(q);
			
			Log.i("FAST_LOGIN_THREAD", content);

			JSONObject jsonObj = new JSONObject(content);
			if ( jsonObj.getBoolean("success")) {
				android.os.Message msg = android.os.Message.obtain(mHandler, MSG_SUCCESS);
				Bundle b = new Bundle();
				// isNull is true for both a missing key and an explicit JSON null, so onSuccess
				// always receives a non-null cause.
				if ( jsonObj.isNull("cause")) b.putString("cause", "");
				else b.putString("cause", jsonObj.getString("cause"));
				b.putString("memberExpr", jsonObj.getJSONObject("memberObj").toString());
				msg.setData(b);
				
				mHandler.sendMessage(msg);
			}
			else {
				android.os.Message msg = android.os.Message.obtain(mHandler, MSG_FAIL);
				Bundle b = new Bundle();
				// A failure reply must carry both cause and isExit; if either is absent, the get
				// call throws and the catch block reports the generic connection failure instead.
				b.putString("cause", jsonObj.getString("cause"));
				b.putBoolean("isExit", jsonObj.getBoolean("isExit"));
				msg.setData(b);
				
				mHandler.sendMessage(msg);				
			}
		}
		catch(Exception e) {
			Log.i("FAST_LOGIN_THREAD", "ERROR OCCURED!");
			android.os.Message msg = android.os.Message.obtain(mHandler, MSG_FAIL);
			Bundle b = new Bundle();
			b.putString("cause", "인터넷 연결 문제로 로그인 할 수 없었습니다.");
			b.putBoolean("isExit", false);
			msg.setData(b);
			
			mHandler.sendMessage(msg);			
		}
	}
}
