/*
 * Represents one row of a message list: the other member's id and gender, the last message with
 * its type and date, an is_sent flag and a message count. Rows are only built by getDeserialized,
 * which parses a JSON object whose last_msg_date is epoch milliseconds.
 */
package com.fenrinia.ranchatplus;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class MessageListRow {
	private int mId;
	private int mOtherGender;
	private int mOtherId;
	private Calendar mLastMsgDate = null;
	private String mLastMsg;
	private int mLastMsgType;
	private boolean mIsSent;
	private int mMsgCount;
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public int getOtherGender() {
		return mOtherGender;
	}
	public void setOtherGender(int gender) {
		this.mOtherGender = gender;
	}
	public int getOtherId() {
		return mOtherId;
	}
	public void setOtherId(int otherId) {
		this.mOtherId = otherId;
	}
	public Calendar getLastMsgDate() {
		return mLastMsgDate;
	}
	public void setLastMsgDate(Calendar cal) {
		this.mLastMsgDate = cal;
	}
	public String getLastMsg() {
		return mLastMsg;
	}
	public void setLastMsg(String lastMsg) {
		this.mLastMsg = lastMsg;
	}
	public int getLastMsgType() {
		return mLastMsgType;
	}
	public void setLastMsgType(int msgType) {
		this.mLastMsgType = msgType;
	}
	public boolean isSent() {
		return mIsSent;
	}
	public void setIsSent(boolean isSent) {
		this.mIsSent = isSent;
	}
	public int getMsgCount() {
		return mMsgCount;
	}
	public void setMsgCount(int msgCount) {
		this.mMsgCount = msgCount;
	}
	
	/**
	 * Every key is required. The first missing or mistyped key ends parsing; fields read before it
	 * keep their values, and later ones stay at Java defaults (0, false, null). For example, an
	 * absent is_sent leaves isSent false and msgCount 0, while id through lastMsgType are filled.
	 */
	public static MessageListRow getDeserialized(String jsonExpr) {
		
		MessageListRow mlr = new MessageListRow();
		
		try {
			
			JSONObject jsonObj = new JSONObject(jsonExpr);
			
			mlr.setId(jsonObj.getInt("id"));
			mlr.setOtherGender(jsonObj.getInt("other_gender"));
			mlr.setOtherId(jsonObj.getInt("other_id"));
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(jsonObj.getLong("last_msg_date"));
			mlr.setLastMsgDate(cal);
			
			mlr.setLastMsg(jsonObj.getString("last_msg"));
			
			mlr.setLastMsgType(jsonObj.getInt("last_msg_type"));
			mlr.setIsSent(jsonObj.getBoolean("is_sent"));
			mlr.setMsgCount(jsonObj.getInt("msg_count"));
			
		} catch (Exception e) {
			Log.i("MESSAGE_LIST_ROW", "JSON_EXCEPTION");
		}
		
		return mlr;
	}
}
