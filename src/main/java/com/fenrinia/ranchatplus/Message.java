/*
 * Holds one chat message with its sender, type, image id, text, timestamp and counterpart data,
 * and converts it to and from JSON with reg_date as epoch milliseconds. Both conversions catch and
 * log exceptions, so they return partial data instead of throwing. The Bitmap field is not part of
 * either JSON form.
 */
package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class Message {
	private int mId = 0;
	private int mMemberMsgId = 0;
	private int mMemberId = 0;
	private int mType;
	private Calendar mRegDate = null;
	private int mImgId = 0;
	private String mMsg = "";
	private int mOtherGender = 0;
	private int mOtherId = 0;
	private Bitmap mImage = null;
	
	/**
	 * Values for the type key; NewMailActivity sends TYPE_NOTE messages with the uploaded
	 * picture's id in img_id.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NOTE = 1;
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public Bitmap getImage() {
		return mImage;
	}
	public void setImage(Bitmap bit) {
		this.mImage = bit;
	}
	public int getMemberMsgId() {
		return mMemberMsgId;
	}
	public void setMemberMsgId(int memberMsgId) {
		this.mMemberMsgId = memberMsgId;
	}
	public int getMemberId() {
		return mMemberId;
	}
	public void setMemberId(int memberId) {
		this.mMemberId = memberId;
	}
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		this.mType = type;
	}
	public Calendar getRegDate() {
		return mRegDate;
	}
	public void setRegDate(Calendar regDate) {
		this.mRegDate = regDate;
	}
	public int getImgId() {
		return mImgId;
	}
	public void setImgId(int imgId) {
		this.mImgId = imgId;
	}
	public String getMsg() {
		return mMsg;
	}
	public void setMsg(String msg) {
		this.mMsg = msg;
	}
	public int getOtherGender() {
		return mOtherGender;
	}
	public void setOtherGender(int otherGender) {
		this.mOtherGender = otherGender;
	}
	public int getOtherId() {
		return mOtherId;
	}
	public void setOtherId(int otherId) {
		this.mOtherId = otherId;
	}
	
	/**
	 * id, member_id, reg_date, member_msg_id and type are required, while a null or absent img_id
	 * becomes 0 and a null or absent msg becomes the empty string. A failing key ends the first
	 * block, but setters that ran before it keep their values.
	 */
	public static Message getDeserialized(String jsonExpr) {
		
		Message msg = new Message();
		JSONObject jsonObj = null;
		
		try {
			jsonObj = new JSONObject(jsonExpr);
			
			msg.setId(jsonObj.getInt("id"));
			
			if (jsonObj.isNull("img_id"))
				msg.setImgId(0);
			else
				msg.setImgId(jsonObj.getInt("img_id"));
			
			msg.setMemberId(jsonObj.getInt("member_id"));
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(jsonObj.getLong("reg_date"));
			msg.setRegDate(cal);
			
			msg.setMemberMsgId(jsonObj.getInt("member_msg_id"));
			
			if (jsonObj.isNull("msg"))
				msg.setMsg("");
			else
				msg.setMsg(jsonObj.getString("msg"));
			
			msg.setType(jsonObj.getInt("type"));
			
		} catch (Exception e) {
			Log.i("MESSAGE_ENTITY", "DESERIALIZE JSON EXCEPTION");
		}
		
		// Read in a separate block so their absence cannot discard the fields above. If parsing
		// failed, jsonObj is still null and this catch absorbs that too, leaving both at 0;
		// other_id is read only when other_gender parsed.
		try {
			msg.setOtherGender(jsonObj.getInt("other_gender"));
			msg.setOtherId(jsonObj.getInt("other_id"));
		} catch (Exception e) {
			Log.i("MESSAGE_ENTITY", "DESERIALIZE JSON EXCEPTION-2");
		}
		
		return msg;
	}
	
	/**
	 * mRegDate must be set first: if it is null, the exception is caught after id, img_id and
	 * member_id were added, and only those three keys come out.
	 */
	public String getSerialized() {
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("id", mId);
			jsonObj.put("img_id", mImgId);
			jsonObj.put("member_id", mMemberId);
			jsonObj.put("reg_date", mRegDate.getTimeInMillis());
			jsonObj.put("member_msg_id", mMemberMsgId);
			jsonObj.put("msg", mMsg);
			jsonObj.put("type", mType);
			
			// other_id is always written as 0 and other_gender is not written at all, so passing
			// this output to getDeserialized leaves both counterpart fields at 0.
			jsonObj.put("other_id", 0);
		} catch (Exception e) {
			Log.i("MESSAGE_ENTITY", "SERIALIZE JSON EXCEPTION");
		}
		
		return jsonObj.toString();
	}
}
