/*
 * Holds one chat entry's data in mutable fields and turns it into a JSON string and back.
 * getSerialized writes the ids, text, target member, image id, date and type under fixed keys, and
 * getDeserialized reads those same keys into a new Word. The image address, both bitmaps and the
 * sent flag are not written, so after a round trip they are back to null, null and true.
 */
package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Word 클래스.
 *
 * 모든 글의 정보를 가지고 있는 클래스.
 */
public class Word {
	/**
	 * 기본.
	 */
	public static final int MSG = 1;
	/**
	 * 공지.
	 */
	public static final int NOTI = 2;
	/**
	 * 선택시.
	 */
	public static final int SELECTION = 3;
    /**
     * The type codes run from 1 to 8 and are stored in mType and written as "word_type". A Word
     * whose type was never set holds 0, which matches none of them.
     */
    public static final int PROFILE = 4;
    public static final int PROFILE_WAIT = 5;
    /**
     * 그림 메세지.
     */
    public static final int IMAGE = 6;
    /**
     * 그림이 아직 다운로드 되지 않음.
     */
    public static final int IMAGE_WAIT = 7;

    public static final int NOTE = 8;

    /**
     * Zero also stands for "no image id": getDeserialized sets it when "img_id" is missing or
     * null.
     */
    private int mImgId = 0;

	private int mId;
	private int mChatId;
    private int mTargetMemberId;

    // 사용자 일련번호.
	private int mMemberId;
	private String mMsg;
	private String mImgAddr;
	private Calendar mRegDate;
	private int mType;
    private Bitmap mCustomImage = null;
    private Bitmap mBitmap = null;
    private boolean mIsMyWordSent = true;

    public int getTargetMemberId() {
        return mTargetMemberId;
    }

    public void setTargetMemberId(int id) {
        mTargetMemberId = id;
    }

    public boolean isMyWordSent() {
        return mIsMyWordSent;
    }

    public void setIsMyWordSent(boolean isSent) {
        mIsMyWordSent = isSent;
    }

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String msg) {
		this.mMsg = msg;
	}

	public String getImgAddr() {
		return mImgAddr;
	}

	public void setImgAddr(String addr) {
		this.mImgAddr = addr;
	}

	public Calendar getRegDate() {
		return mRegDate;
	}

	public void setRegDate(Calendar c) {
		this.mRegDate = c;
	}

	public int getChatId() {
		return mChatId;
	}

	public void setChatId(int chatId) {
		this.mChatId = chatId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

    public Bitmap getBitmap() { return mBitmap; }

    public void setBitmap(Bitmap bit) { mBitmap = bit; }

    public Bitmap getCustomImage() { return mCustomImage; }

    public void setCustomImage(Bitmap bit) { mCustomImage = bit; }

	public int getMemberId() {
		return mMemberId;
	}

	public void setMemberId(int memberId) {
		this.mMemberId = memberId;
	}

    public int getImageId() {
        return mImgId;
    }

    public void setImageId(int imgId) {
        mImgId = imgId;
    }

	/**
	 * Any JSONException is only logged, so the string may lack keys written after the failing put.
	 */
	public String getSerialized() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", this.mId);
			jsonObj.put("chat_id", this.mChatId);
			jsonObj.put("member_id", this.mMemberId);
			jsonObj.put("msg", this.mMsg);
            jsonObj.put("target_member_id", mTargetMemberId);
            jsonObj.put("img_id", mImgId);
			// The date is stored as epoch milliseconds; putting null leaves a missing date out.
			if (this.mRegDate == null)
				jsonObj.put("reg_date", null);
			else
				jsonObj.put("reg_date", this.mRegDate.getTimeInMillis());
			jsonObj.put("word_type", this.mType);
		} catch (Exception e) {
			Log.i("WORD_ENTITY", "JSON EXCEPTION!");
		}
		return jsonObj.toString();
	}

	/**
	 * Keys are read in order, and the first missing or mistyped one throws. The catch then returns
	 * the Word with only the earlier fields filled. For example, a Word serialized with a null msg
	 * has no "msg" key, so target member, date, image id and type keep their defaults.
	 */
	public static Word getDeserialized(String jsonExpr) {

		Word w = new Word();
		try {
			Calendar c = null;
			JSONObject jsonObj = new JSONObject(jsonExpr);
			w.setId(jsonObj.getInt("id"));
			w.setChatId(jsonObj.getInt("chat_id"));
			w.setMemberId(jsonObj.getInt("member_id"));
			w.setMsg(jsonObj.getString("msg"));
            w.setTargetMemberId(jsonObj.getInt("target_member_id"));

			// isNull is true both for an absent key and for JSON null, so a date left out by
			// getSerialized comes back as a null Calendar.
			if (!jsonObj.isNull("reg_date")) {
				c = Calendar.getInstance();
				c.setTimeInMillis(jsonObj.getLong("reg_date"));
			}

            if (!jsonObj.isNull("img_id")) {
                w.setImageId(jsonObj.getInt("img_id"));
            }
            else {
                w.setImageId(0);
            }

			// The date is set after the image id, so an exception while reading "img_id" leaves
			// the date null.
			w.setRegDate(c);
			w.setType(jsonObj.getInt("word_type"));
		} catch (Exception e) {
			Log.i("WORD_ENTITY", "JSON DESERIALIZE EXCEPTION!");
		}
		return w;
	}
}
