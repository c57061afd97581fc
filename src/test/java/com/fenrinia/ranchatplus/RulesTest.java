/*
 * Robolectric unit tests for the model classes' JSON round trips and their handling of null,
 * absent or malformed keys, for the translation of server codes, and for the age and clock texts
 * from JdHelper. All of them use the application context and need no server.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();

	private static Calendar at(long millis) {
		// Uses the default time zone, but the tests compare only getTimeInMillis, so zone does not
		// matter.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/** Member and Chat JSON: a round trip keeps the sent fields; a missing key stops Member's parsing, null dates and member2_id read as null and 0, bad text gives a null Chat. */
	@Test
	public void memberAndChatJson() throws Exception {
		Member m = new Member();
		m.setId(5);
		m.setFacebookId("fb5");
		m.setGender(Member.GENDER_MALE);
		m.setGcmId("gcm5");
		m.setCountryCode("KR");
		Member back = Member.getDeserialized(m.getSerialized());
		assertEquals("5 fb5 1 gcm5 KR", back.getId() + " " + back.getFacebookId() + " " + back.getGender() + " " + back.getGcmId() + " " + back.getCountryCode());
		// A null country_code is read as an empty string.
		back = Member.getDeserialized("{\"id\":6,\"fb_id\":\"fb6\",\"gcm_id\":\"g\",\"gender\":0,\"country_code\":null}");
		assertEquals("", back.getCountryCode());
		// gcm_id is absent: fb_id is still read, but gender keeps its default 0 despite the 1 in
		// the text, so fields after the failing key are skipped.
		back = Member.getDeserialized("{\"id\":7,\"fb_id\":\"fb7\",\"gender\":1}");
		assertEquals("fb7", back.getFacebookId());
		assertEquals(0, back.getGender());

		Chat c = new Chat();
		c.setId(3);
		c.setMemberId1(1);
		c.setMemberId2(2);
		c.setRequestType(Chat.TYPE_CROSS);
		c.setReqDate(at(1000));
		c.setStartDate(at(5000));
		Chat chat = Chat.getDeserialized(c.getSerialized());
		assertEquals("3 1 2 1", chat.getId() + " " + chat.getMemberId1() + " " + chat.getMemberId2() + " " + chat.getRequestType());
		assertEquals(1000, chat.getReqDate().getTimeInMillis());
		assertEquals(5000, chat.getStartDate().getTimeInMillis());
		assertNull(chat.getActDate());
		assertNull(chat.getEndDate());
		// A null member2_id is read as 0, not as an error.
		assertEquals(0, Chat.getDeserialized("{\"id\":1,\"member1_id\":1,\"member2_id\":null,\"req_type\":0}").getMemberId2());
		// Unparsable text gives a null Chat, unlike MessageListRow below, which gives an empty
		// row.
		assertNull(Chat.getDeserialized("not json"));
	}

	/** Word and Message JSON: a round trip keeps the sent fields; null or absent reg_date, img_id and msg read as null, 0 and ""; Message reads other_gender/other_id even when its first keys fail. */
	@Test
	public void wordAndMessageJson() throws Exception {
		Word w = new Word();
		w.setId(11);
		w.setChatId(3);
		w.setMemberId(2);
		w.setMsg("hi");
		w.setTargetMemberId(4);
		w.setImageId(8);
		w.setRegDate(at(7000));
		w.setType(Word.NOTE);
		Word word = Word.getDeserialized(w.getSerialized());
		// The last value is the type after a round trip of Word.NOTE.
		assertEquals("11 3 2 hi 4 8 7000 8", word.getId() + " " + word.getChatId() + " " + word.getMemberId() + " " + word.getMsg() + " "
				+ word.getTargetMemberId() + " " + word.getImageId() + " " + word.getRegDate().getTimeInMillis() + " " + word.getType());
		// A null reg_date stays null, and the absent img_id is read as 0.
		word = Word.getDeserialized("{\"id\":1,\"chat_id\":1,\"member_id\":1,\"msg\":\"m\",\"target_member_id\":0,\"reg_date\":null,\"word_type\":2}");
		assertNull(word.getRegDate());
		assertEquals(0, word.getImageId());
		assertEquals(Word.NOTI, word.getType());

		Message msg = new Message();
		msg.setId(21);
		msg.setImgId(9);
		msg.setMemberId(2);
		msg.setRegDate(at(8000));
		msg.setMemberMsgId(4);
		msg.setMsg("안녕");
		msg.setType(Message.TYPE_NOTE);
		Message back = Message.getDeserialized(msg.getSerialized());
		assertEquals("21 9 2 8000 4 안녕 1", back.getId() + " " + back.getImgId() + " " + back.getMemberId() + " " + back.getRegDate().getTimeInMillis()
				+ " " + back.getMemberMsgId() + " " + back.getMsg() + " " + back.getType());
		// A null msg is read as an empty string, and the absent img_id is read as 0.
		back = Message.getDeserialized("{\"id\":1,\"member_id\":1,\"reg_date\":0,\"member_msg_id\":1,\"msg\":null,\"type\":0}");
		assertEquals("", back.getMsg());
		assertEquals(0, back.getImgId());
		// id fails to parse as a number, yet other_gender and other_id are still read, so those
		// keys do not depend on the earlier ones.
		back = Message.getDeserialized("{\"id\":\"x\",\"other_gender\":1,\"other_id\":9}");
		assertEquals(0, back.getId());
		assertEquals(1, back.getOtherGender());
		assertEquals(9, back.getOtherId());
		// A Message with no reg date set writes no reg_date key at all.
		assertFalse(new JSONObject(new Message().getSerialized()).has("reg_date"));
	}

	/** MessageListRow and Mail JSON: all keys read; a bad is_sent stops the row's parsing; Mail's null type and img_id read as text and 0. */
	@Test
	public void mailJson() throws Exception {
		// is_sent is filled in per case, and msg_count follows it, which shows whether parsing
		// went past is_sent.
		String row = "{\"id\":4,\"other_gender\":1,\"other_id\":9,\"last_msg_date\":6000,\"last_msg\":\"hi\",\"last_msg_type\":1,\"is_sent\":%s,\"msg_count\":3}";
		MessageListRow r = MessageListRow.getDeserialized(String.format(row, "\"true\""));
		assertEquals("4 1 9 6000 hi 1 3", r.getId() + " " + r.getOtherGender() + " " + r.getOtherId() + " " + r.getLastMsgDate().getTimeInMillis()
				+ " " + r.getLastMsg() + " " + r.getLastMsgType() + " " + r.getMsgCount());
		assertTrue(r.isSent());
		// "yes" is not a boolean, so parsing stops at is_sent and msg_count keeps 0.
		r = MessageListRow.getDeserialized(String.format(row, "\"yes\""));
		assertEquals(0, r.getMsgCount());
		// Bad text still gives a row object with default fields rather than null.
		assertEquals(0, MessageListRow.getDeserialized("not json").getId());

		Mail mail = new Mail();
		mail.setId(2);
		mail.setFromMemberId(1);
		mail.setToMemberId(3);
		mail.setFromMemberGender(1);
		mail.setToMemberGender(0);
		mail.setContent("c");
		mail.setRegDate(at(9000));
		mail.setType(Mail.TYPE_NOTE);
		mail.setImageId(5);
		Mail back = Mail.getDeserialized(mail.getSerialized());
		assertEquals("2 1 3 1 0 c 9000 1 5", back.getId() + " " + back.getFromMemberId() + " " + back.getToMemberId() + " " + back.getFromMemberGender()
				+ " " + back.getToMemberGender() + " " + back.getContent() + " " + back.getRegDate().getTimeInMillis() + " " + back.getType() + " " + back.getImageId());
		// A null type falls back to Mail.TYPE_TEXT, and the absent img_id is read as 0.
		back = Mail.getDeserialized("{\"id\":1,\"from_member_id\":1,\"to_member_id\":2,\"from_member_gender\":0,\"to_member_gender\":1,\"content\":\"c\",\"type\":null,\"reg_date\":0}");
		assertEquals(Mail.TYPE_TEXT, back.getType());
		assertEquals(0, back.getImageId());
	}

	/** translateServerMessage turns every server_msg_* code into its text and leaves other text alone. */
	@Test
	public void serverCodesAreTranslated() throws Exception {
		int codes = 0;
		for (Field f : R.string.class.getFields()) {
			if (!f.getName().startsWith("server_msg_")) continue;
			// The code is the resource name's suffix in upper case. For example,
			// server_msg_gcm_fail gives "GCM_FAIL".
			String code = f.getName().substring("server_msg_".length()).toUpperCase(Locale.US);
			assertEquals(mCtx.getString(f.getInt(null)), JdHelper.translateServerMessage(mCtx, code));
			codes++;
		}
		// Counts the server_msg_ strings, so adding or removing one means changing this number.
		assertEquals(11, codes);
		// Text that is no known code comes back unchanged, whatever its case or script.
		assertEquals("reported", JdHelper.translateServerMessage(mCtx, "reported"));
		assertEquals("안녕", JdHelper.translateServerMessage(mCtx, "안녕"));
	}

	/** Time expressions: the age buckets at their edges, and am/pm with a 12-hour clock. */
	@Test
	public void timeExpressions() {
		// Each pair straddles a bucket edge. For example, 9 s still gives the just-now text while
		// 10 s gives seconds, and 59 s and 60 s cross from seconds to minutes.
		int[] seconds = { 9, 10, 59, 60, 3599, 3600, 86399, 86400 };
		// The expected texts are the app's Korean strings, so the test relies on the context
		// resolving those resources.
		String[] spans = { "방금 전", "10초 전", "59초 전", "1분 전", "59분 전", "1시간 전", "23시간 전", "1일 전" };
		for (int i = 0; i < seconds.length; i++)
			assertEquals(spans[i], JdHelper.getTimeSpanExpr(seconds[i], mCtx));
		// Midnight and noon both show as 12 on the 12-hour clock, with the am and pm markers
		// telling them apart.
		int[][] times = { { 0, 5 }, { 9, 30 }, { 12, 0 }, { 15, 7 } };
		String[] exprs = { "오전 12:05", "오전 9:30", "오후 12:00", "오후 3:07" };
		for (int i = 0; i < times.length; i++)
			assertEquals(exprs[i], JdHelper.getTimeExpr(mCtx, new GregorianCalendar(2024, 0, 1, times[i][0], times[i][1]).getTimeInMillis()));
	}
}
