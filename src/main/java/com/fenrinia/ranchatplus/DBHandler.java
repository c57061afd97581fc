package com.fenrinia.ranchatplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Words pushed to this device (GCMIntentService) and not yet seen in their chat. ChatActivity
 * deletes a chat's words when it shows them; the rest are the chat list's unread counts.
 */
public class DBHandler extends SQLiteOpenHelper {
	private static final String DB_NAME = "ranchatplus.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_WORD = "word";

	public DBHandler(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WORD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, word_id INTEGER, chat_id INTEGER, "
				+ "member_id INTEGER, msg TEXT, word_type INTEGER, reg_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORD);
		onCreate(db);
	}

	public void insertWordItem(Word w) {
		ContentValues cv = new ContentValues();
		cv.put("word_id", w.getId());
		cv.put("chat_id", w.getChatId());
		cv.put("member_id", w.getMemberId());
		cv.put("msg", w.getMsg());
		cv.put("word_type", w.getType());
		if (w.getRegDate() != null)
			cv.put("reg_date", w.getRegDate().getTimeInMillis());

		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_WORD, null, cv);
		db.close();
	}

	public void deleteWordsByChatId(int chatId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_WORD, "chat_id = ?", new String[] { Integer.toString(chatId) });
		db.close();
	}

	public int getWordCountByChatId(int chatId) {
		SQLiteDatabase db = getReadableDatabase();
		int count = (int) DatabaseUtils.queryNumEntries(db, TABLE_WORD, "chat_id = ?", new String[] { Integer.toString(chatId) });
		db.close();
		return count;
	}
}
