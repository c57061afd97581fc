/*
 * Keeps one member's record and converts it to and from a flat JSON object. getSerialized writes
 * six keys, and getDeserialized reads back all of them except device_type. Both catch and log JSON
 * errors, so callers get an empty string or a partly filled Member rather than an exception.
 */
package com.fenrinia.ranchatplus;

import android.util.Log;

import org.json.JSONObject;

public class Member {
	private int mId; 			// integer. PK.
	private String mFbId;		// facebook unique id.
	private int mGender;			// 1=Male, 0=Female
	private String mGcmId; 	// GCM registration id.
	/**
	 * getDeserialized never sets this, so a deserialized member keeps Chat.DEVICE_ANDROID.
	 */
	private int mDeviceType = Chat.DEVICE_ANDROID;
	private String mCountryCode;  // country id.
	
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 0;
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public String getFacebookId() {
		return mFbId;
	}
	public void setFacebookId(String fbid) {
		this.mFbId = fbid;
	}
	public int getGender() {
		return mGender;
	}
	public void setGender(int gender) {
		this.mGender = gender;
	}
	public String getGcmId() {
		return mGcmId;
	}
	public void setGcmId(String gcmId) {
		this.mGcmId = gcmId;
	}
	public int getDeviceType() {
		return mDeviceType;
	}
	public void setDeviceType(int deviceType) {
		this.mDeviceType = deviceType;
	}
	public String getCountryCode() {
		return mCountryCode;
	}
	public void setCountryCode(String locale) {
		this.mCountryCode = locale;
	}
	
	/**
	 * Only GENDER_MALE (1) gets the first label; every other value, including out-of-range ones,
	 * gets the second.
	 */
	public static String getGenderExpr(int gender) {
	
		String ret = "";
		if (gender == GENDER_MALE)
			ret = "남성";
		else
			ret = "여성";
		
		return ret;
	}
	
	public String getSerialized() {
		
		String ret = "";
		
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", mId);
			jsonObj.put("fb_id", mFbId);
			jsonObj.put("gender", mGender);
			jsonObj.put("gcm_id", mGcmId);
			jsonObj.put("device_type", mDeviceType);
			jsonObj.put("country_code", mCountryCode);
			ret = jsonObj.toString();
		} catch (Exception e) {
			Log.i("ENTITY_MEMBER", "SERIALIZE JSON EXCEPTION");
		}
		
		return ret;
	}
	
	/**
	 * Setters run as each key parses, so the first missing or mistyped key stops filling: an
	 * absent gcm_id leaves gender 0 and country code null. A null or absent country_code becomes
	 * the empty string.
	 */
	public static Member getDeserialized(String expr) {
		
		Member m = new Member();
		
		try {
			
			JSONObject jsonObj = new JSONObject(expr);
			
			m.setId(jsonObj.getInt("id"));
			m.setFacebookId(jsonObj.getString("fb_id"));
			m.setGcmId(jsonObj.getString("gcm_id"));
			m.setGender(jsonObj.getInt("gender"));
			
			if (!jsonObj.isNull("country_code"))
				m.setCountryCode(jsonObj.getString("country_code"));
			else
				m.setCountryCode("");
			
		} catch (Exception e) {
			Log.i("ENTITY_MEMBER", "DESERIALIZE JSON EXCEPTION");
		}
		
		return m;
	}
}
