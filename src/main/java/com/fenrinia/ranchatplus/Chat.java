/*
 * Holds one chat's participants, request type, state and four timestamps, and converts a subset of
 * them to and from a JSON string. getSerialized writes the ids, the request type and each date as
 * epoch milliseconds. getDeserialized reads the same keys back into a new instance. Last-chat text
 * and type, state, duration and the Member objects are not part of the JSON, so after a round trip
 * they are left at their defaults.
 */
package com.fenrinia.ranchatplus;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class Chat {
	/** 기기 별 번호 */
	public final static int DEVICE_ANDROID = 0;
	public final static int DEVICE_WEB = 1;
	public final static int DEVICE_IOS = 2;
	
	/** RequestType */
	public final static int TYPE_CROSS = 1;
	public final static int TYPE_SAME = 0;
	
	/** State */
	public final static int FIELD_STATE_REQ = 0;
	public final static int FIELD_STATE_ACT = 1;
	public final static int FIELD_STATE_START = 2;
	public final static int FIELD_STATE_END = 3;
	
	private String mLastChat;
	public String getLastChat() {
		return mLastChat;
	}

	public void setLastChat(String str){
		this.mLastChat = str;
	}
	
	private int mLastChatType;
	public int getLastChatType() {
		return mLastChatType;
	}
	public void setLastChatType(int i) {
		mLastChatType = i;
	}

	private int mState;
	public int getState() {
		return mState;
	}

	public void setState(int i) {
		mState = i;
	}

	private int mId;
	public int getId() {
		return mId;
	}

	public void setId(int i) {
		mId = i;
	}

	private long mDuration;
	public long getDuration() {
		return mDuration;
	}
	public void setDuration(long duration) {
		mDuration = duration;
	}

	private int mReqType;
	public int getRequestType() {
		return mReqType;
	}
	public void setRequestType(int i) {
		mReqType = i;
	}
	
	private int mMemberId1;
	public int getMemberId1() {
		return mMemberId1;
	}
	public void setMemberId1(int i) {
		mMemberId1 = i;
	}

	private int mMemberId2;
	public int getMemberId2() {
		return mMemberId2;
	}
	public void setMemberId2(int i) {
		mMemberId2 = i;
	}

	/**
	 * The Member objects are only held here; serialization writes only mMemberId1 and mMemberId2,
	 * and nothing in this class keeps the objects and ids in step.
	 */
	private Member mMemberObj1;
	public Member getMemberObj1() {
		return mMemberObj1;
	}
	public void setMemberObj1(Member m) {
		mMemberObj1 = m;
	}
	
	private Member mMemberObj2;
	public Member getMemberObj2() {
		return mMemberObj2;
	}
	public void setMemberObj2(Member m) {
		mMemberObj2 = m;
	}
	
	private Calendar mReqDate;
	public Calendar getReqDate() {
		return mReqDate;
	}
	public void setReqDate(Calendar c) {
		mReqDate = c;
	}

	private Calendar mActDate;
	public Calendar getActDate() {
		return mActDate;
	}
	public void setActDate(Calendar c) {
		mActDate = c;
	}

	private Calendar mStartDate;
	public Calendar getStartDate() {
		return mStartDate;
	}
	public void setStartDate(Calendar c) {
		mStartDate = c;
	}

	private Calendar mEndDate;
	public Calendar getEndDate() {
		return mEndDate;
	}
	public void setEndDate(Calendar c) {
		mEndDate = c;
	}

	// 직렬화 
	public String getSerialized(){
		// Stays empty if building the JSON throws, so a failure gives the caller an empty string
		// rather than null.
		String ret = "";
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", mId);
			jsonObj.put("member1_id", mMemberId1);
			jsonObj.put("member2_id", mMemberId2);
			jsonObj.put("req_type", mReqType);
			
			// Putting a null value removes the key, so a null date is left out of the output
			// instead of being written as JSON null; the isNull checks in getDeserialized treat an
			// absent key the same way.
			if (mReqDate == null) 	jsonObj.put("req_date", null);
			else					jsonObj.put("req_date", mReqDate.getTimeInMillis());
			if (mActDate == null)	jsonObj.put("act_date", null);
			else					jsonObj.put("act_date", mActDate.getTimeInMillis());
			if (mStartDate == null)	jsonObj.put("start_date", null);
			else					jsonObj.put("start_date", mStartDate.getTimeInMillis());
			if (mEndDate == null)	jsonObj.put("end_date", null);
			else					jsonObj.put("end_date", mEndDate.getTimeInMillis());
			
			ret = jsonObj.toString();
		} catch (Exception e) {
			Log.i("ENTITY_CHAT", "SERIALIZE JSON EXCEPTION");
		}
		return ret;
	}

	// 역직렬화
	public static Chat getDeserialized(String jsonExpr){
		// Null is returned only when the string fails to parse; if a required key later is missing
		// or not numeric, the partly filled Chat created below is still returned.
		Chat ret = null;
		
		try {
			JSONObject jsonObj = new JSONObject(jsonExpr);
			ret = new Chat();
			
			ret.setId(jsonObj.getInt("id"));
			ret.setMemberId1(jsonObj.getInt("member1_id"));
			// A null or absent member2_id becomes 0, while id, member1_id and req_type are
			// required, and a missing one throws.
			if (jsonObj.isNull("member2_id")) ret.setMemberId2(0);
			else		   					  ret.setMemberId2(jsonObj.getInt("member2_id"));
			ret.setRequestType(jsonObj.getInt("req_type"));
			
			Calendar reqDate = null, actDate = null, startDate = null, endDate = null;
			// Each stored millisecond value becomes a Calendar in the device's default time zone
			// and locale.
			if (!jsonObj.isNull("req_date")) {
				reqDate = Calendar.getInstance();
				reqDate.setTimeInMillis(jsonObj.getLong("req_date"));
			}
			if (!jsonObj.isNull("act_date")) {
				actDate = Calendar.getInstance();
				actDate.setTimeInMillis(jsonObj.getLong("act_date"));
			}
			if (!jsonObj.isNull("start_date")) {
				startDate = Calendar.getInstance();
				startDate.setTimeInMillis(jsonObj.getLong("start_date"));
			}
			if (!jsonObj.isNull("end_date")) {
				endDate = Calendar.getInstance();
				endDate.setTimeInMillis(jsonObj.getLong("end_date"));
			}
			
			ret.setReqDate(reqDate);
			ret.setStartDate(startDate);
			ret.setEndDate(endDate);
			ret.setActDate(actDate);
			
		} catch (Exception e) {
			// Only the stack frames are logged, one per line, not the exception message.
			String msg = "";
			for (int i = 0; i < e.getStackTrace().length; i++)
				msg += e.getStackTrace()[i].toString() + "\n";
			Log.i("ENTITY_CHAT", "DESERIALIZE JSON EXCEPTION" + "\n" + msg);
		}
		
		return ret;
	}
}
