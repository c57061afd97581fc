/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service is not rebuilt here): authorize2 signs
 * in at once with this device's own profile, and request("/me") answers that profile as JSON.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class Facebook {
	private static JSONObject sProfile = newProfile("1000001", "male");

	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The app id is ignored; the SDK's constructor throws when the id is null.
	 */
	public Facebook(String appId) {
	}

	/** The profile that the next sign-in gets; gender may be null for a profile without one. */
	public static void setProfile(String id, String gender) {
		sProfile = newProfile(id, gender);
	}

	private static JSONObject newProfile(String id, String gender) {
		JSONObject profile = new JSONObject();
		try {
			profile.put("id", id);
			if (gender != null) profile.put("gender", gender);
		} catch (Exception e) {
		}
		return profile;
	}

	public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = "token-" + sProfile.optString("id");
		mAccessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public String request(String graphPath) throws FacebookError {
		if (mAccessToken == null) throw new FacebookError("not signed in");
		if (!graphPath.equals("/me")) throw new FacebookError("unknown path " + graphPath);
		return sProfile.toString();
	}
}
