/*
 * Holds one mail item between two members and converts it to and from a JSON string. getSerialized
 * and getDeserialized use the same key names, so a serialized Mail can be read back. The
 * registration date travels as epoch milliseconds, and of the image only img_id is carried, never
 * the Bitmap.
 */
package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class Mail {
	private int mId;
	private int mFromMemberId = 0;
	private int mToMemberId = 0;
	private int mFromMemberGender;
	private int mToMemberGender;
	/**
	 * The Bitmap is kept in memory only; it is not part of the JSON form.
	 */
	private Bitmap mImage = null;
	private int mImageId = 0;
	/**
	 * Either TYPE_TEXT or TYPE_NOTE, with text as the default.
	 */
	private int mType = TYPE_TEXT;
	private String mContent;
	private Calendar mRegDate;

	public final static int TYPE_TEXT = 0;
	public final static int TYPE_NOTE = 1;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getImageId() {
		return mImageId;
	}

	public void setImageId(int imageId) {
		mImageId = imageId;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	public int getFromMemberId() {
		return mFromMemberId;
	}

	public void setFromMemberId(int fromMemberId) {
		mFromMemberId = fromMemberId;
	}

	public int getToMemberId() {
		return mToMemberId;
	}

	public void setToMemberId(int toMemberId) {
		mToMemberId = toMemberId;
	}

	public int getFromMemberGender() {
		return mFromMemberGender;
	}

	public void setFromMemberGender(int gender) {
		mFromMemberGender = gender;
	}

	public int getToMemberGender() {
		return mToMemberGender;
	}

	public void setToMemberGender(int gender) {
		mToMemberGender = gender;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public Calendar getRegDate() {
		return mRegDate;
	}

	public void setRegDate(Calendar cal) {
		mRegDate = cal;
	}

	/**
	 * Any exception leaves the result as an empty string rather than partial JSON; for example, a
	 * null mRegDate throws at "reg_date" and the method returns "".
	 */
	public String getSerialized() {
		String ret = "";
		try {
			JSONObject jsonObj = new JSONObject();

			jsonObj.put("id", mId);
			jsonObj.put("from_member_id", mFromMemberId);
			jsonObj.put("to_member_id", mToMemberId);
			jsonObj.put("from_member_gender", mFromMemberGender);
			jsonObj.put("to_member_gender", mToMemberGender);
			jsonObj.put("content", mContent);
			jsonObj.put("reg_date", mRegDate.getTimeInMillis());
			jsonObj.put("type", mType);
			jsonObj.put("img_id", mImageId);

			ret = jsonObj.toString();
		} catch (Exception ex) {
			Log.i("MAIL_ENTITY", "SERIALIZE_JSON_EXCEPTION");
		}

		return ret;
	}

	/**
	 * On a parse failure this still returns a Mail holding the fields read before the failing key,
	 * with the rest left at their defaults. For example, a missing "content" leaves content and
	 * the date null and the type at TYPE_TEXT.
	 */
	public static Mail getDeserialized(String jsonExpr) {
		Mail ret = new Mail();

		try {
			JSONObject jsonObj = new JSONObject(jsonExpr);

			ret.setId(jsonObj.getInt("id"));
			ret.setFromMemberId(jsonObj.getInt("from_member_id"));
			ret.setToMemberId(jsonObj.getInt("to_member_id"));
			ret.setFromMemberGender(jsonObj.getInt("from_member_gender"));
			ret.setToMemberGender(jsonObj.getInt("to_member_gender"));
			ret.setContent(jsonObj.getString("content"));

			// isNull is true both for an absent key and for a JSON null, so records without "type"
			// or "img_id" read as TYPE_TEXT and 0.
			if (jsonObj.isNull("type")) {
				ret.setType(TYPE_TEXT);
			} else {
				ret.setType(jsonObj.getInt("type"));
			}

			if (jsonObj.isNull("img_id")) {
				ret.setImageId(0);
			} else {
				ret.setImageId(jsonObj.getInt("img_id"));
			}

			// The stored milliseconds are loaded into a Calendar in the default time zone.
			Calendar regDate = Calendar.getInstance();
			regDate.setTimeInMillis(jsonObj.getLong("reg_date"));
			ret.setRegDate(regDate);

		} catch (Exception ex) {
			Log.i("MAIL_ENTITY", "DESERIALIZE_JSON_EXCEPTION");
		}

		return ret;
	}
}
