/*
 * Receives push messages from the cloud messaging library and decides, per message type, whether
 * to notify the user or only inform the running UI. onMessage refreshes the vibration pattern from
 * preferences and dispatches on msgType to one handler. Each handler deserializes members, words
 * or messages from string extras. It then checks which activity layout is active and, for chat
 * traffic, the ACTIVE_CHAT_ID preference. When the user is already looking at the relevant screen,
 * it sends a local broadcast with an INTENT_GCM_TO_* action. Otherwise it wakes the device and
 * posts a notification whose PendingIntent opens LoginActivity with serialized extras describing
 * the event.
 */
package com.fenrinia.ranchatplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared vibration pattern for every notification built here; onMessage rewrites it before
	 * dispatching, so handlers always see the current preference.
	 */
	private long[] mVibrate = { 400, 200, 400, 200 }; 

	/**
	 * Created lazily on the first chat word and then reused for the life of the service.
	 */
	private DBHandler mDb = null;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("GCMIntentService", "onBind()");
		return null;
	}

	@Override
	public void onError(Context ctx, String msg) {
		Log.i("GCMIntentService", "onError()");		
	}
	
	@Override
	public void onMessage(Context c, Intent intent) {
		String msgType = intent.getStringExtra("msgType");
		String alarmExpr = JdHelper.getSharedPreference(this, "IS_VIBE");
		// An unset preference and "on" both give the default pattern, and "off" gives two zero
		// durations so nothing vibrates. Any other value leaves the previous pattern unchanged.
		if ( alarmExpr.compareTo("") == 0 ) mVibrate = new long[] {400, 200, 400, 200};
		else if ( alarmExpr.compareTo("on") == 0 ) mVibrate = new long[] {400, 200, 400, 200};
		else if ( alarmExpr.compareTo("off") == 0 ) mVibrate = new long[2];

		// Message types that match none of these branches are ignored without a notification or
		// broadcast.
		if ( msgType.compareTo("req_accept") == 0 ) { onChatRequestArrival(intent); }
		else if ( msgType.compareTo("res_accept") == 0 ) { onChatResultArrival(intent); }
		else if ( msgType.compareTo("res_msg") == 0) { onMessageArrival(intent); }
		else if ( msgType.compareTo("res_chat_exit") == 0 ) { onChatExitArrival(intent); }
		else if ( msgType.compareTo("res_ask_profile_img") == 0 ) { onProfileImageRequestArrival(intent); }
		else if ( msgType.compareTo("res_msg_send") == 0 ) { onMsgArrival(intent); }
	}
	
	/**
	 * Handles a mail message. It is suppressed only when the mail detail screen is showing the
	 * same conversation; every other case raises a notification.
	 */
	private void onMsgArrival(Intent intent) {
		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));
		Message msgObj = Message.getDeserialized(intent.getStringExtra("msgObj"));
		int otherGender = Integer.parseInt(intent.getStringExtra("otherGender"));
		int otherId = Integer.parseInt(intent.getStringExtra("otherId"));

		// These lines overwrite the string extras with int values on the incoming intent before it
		// is cloned, so both the broadcast and the notification intent carry ints.
		intent.putExtra("otherGender", otherGender);
		intent.putExtra("otherId", otherId);
		
		Log.i("GCMIntentService", intent.getStringExtra("msgObj"));
		
		boolean isNotify = true;
		
		// The clone keeps every original extra, including the serialized objects, for local
		// receivers.
		Intent newIntent = (Intent)intent.clone();
		newIntent.setAction("INTENT_GCM_TO_MAIL_DETAIL");
		
		if ( JdHelper.isActivityActive(this, R.layout.activity_mail_detail) ) {
			isNotify = true;
			String memberMsgIdExpr = JdHelper.getSharedPreference(this, "MEMBER_MSG_ID");
			// Example: MEMBER_MSG_ID is "17" and the message's getMemberMsgId() is 17, so the open
			// detail screen receives a broadcast instead of a notification. With "17" against 18,
			// a notification is still posted.
			if ( memberMsgIdExpr.compareTo("") != 0 && memberMsgIdExpr.compareTo(Integer.toString(msgObj.getMemberMsgId())) == 0 ) {
				isNotify = false;
			}
		}

		if (isNotify == false) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
			return;
		}
		
		JdHelper.wakeUp(this);
		
		String title = JdHelper.getString(this, R.string.noti_mail_title);
		Class<?> cl = LoginActivity.class;
		NotificationManager nm;
		NotificationCompat.Builder notificationBuilder;
		
		String msg = "";

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		if ( otherGender == Member.GENDER_MALE ) msg = JdHelper.getString(this, R.string.noti_mail_male);
		else if ( otherGender == Member.GENDER_FEMALE ) msg = JdHelper.getString(this, R.string.noti_mail_female);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true).setVibrate(mVibrate);
		
		newIntent.setClass(getApplicationContext(), cl);
		// The notification intent reuses the clone, so it also keeps the original raw extras
		// alongside these renamed ones.
		newIntent.putExtra("msgType", "res_msg_send");
		newIntent.putExtra("memberExpr", myMemberObj.getSerialized());
		newIntent.putExtra("msgExpr", msgObj.getSerialized());
		newIntent.putExtra("otherGender", otherGender);
		newIntent.putExtra("otherId", otherId);
		
		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
				newIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		notificationBuilder.setContentIntent(pendIntent);
		// Mail uses notification id 2, while every chat-related handler uses id 1, so a mail alert
		// never replaces a chat alert and vice versa.
		nm.notify(2, notificationBuilder.build());
	}

	/**
	 * Handles a request for a profile image within a chat. The decision rule matches
	 * onChatExitArrival.
	 */
	private void onProfileImageRequestArrival(Intent intent) {
		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));
		Member otherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberObj"));
		Word wordObj = Word.getDeserialized(intent.getStringExtra("wordObj"));
		int chatId = wordObj.getChatId(); 
		String activeChatIdExpr = JdHelper.getSharedPreference(this, "ACTIVE_CHAT_ID");
		boolean isNotify = false;

		Intent newIntent = (Intent)intent.clone();
		newIntent.setAction("INTENT_GCM_TO_CHAT");
		// The flag starts false. It is set to true only when the chat screen is closed or no chat
		// id is recorded. If the chat screen is open on a different chat, e.g. ACTIVE_CHAT_ID "5"
		// against chatId 7, it stays false and a broadcast is sent.
		if ( !JdHelper.isActivityActive(this, R.layout.activity_chat) ) {
			isNotify = true;
		}
		else {
			if ( activeChatIdExpr.compareTo("") == 0 ) {
				isNotify = true;
			}
			else if ( activeChatIdExpr.compareTo(Integer.toString(chatId)) == 0 ) {
				isNotify = false;
			}
		}

		if (isNotify == false) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
			return;
		}

		JdHelper.wakeUp(this);

		String title = JdHelper.getString(this, R.string.noti_chat_req_profile);
		Class<?> cl = LoginActivity.class;
		NotificationManager nm;
		NotificationCompat.Builder notificationBuilder;
		String pendingAction = "INTENT_GCM_TO_CHAT_LIST";

		String msg = "";

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		// SET MESSAGE
		if ( otherMemberObj.getGender() == Member.GENDER_MALE ) msg = JdHelper.getString(this, R.string.noti_chat_req_profile_male);
		else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) msg = JdHelper.getString(this, R.string.noti_chat_req_profile_female);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true).setVibrate(mVibrate);

		newIntent.setClass(getApplicationContext(), cl);
		// Overrides the INTENT_GCM_TO_CHAT action set on the clone, so tapping the notification
		// leads toward the chat list rather than a single chat.
		newIntent.setAction(pendingAction);
		newIntent.putExtra("msgType", "res_ask_profile_img");
		newIntent.putExtra("memberExpr", myMemberObj.getSerialized());
		newIntent.putExtra("otherMemberExpr", otherMemberObj.getSerialized());
		newIntent.putExtra("chatId", chatId);

		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent is kept
		// but its extras are replaced, so a tap always carries the latest event's data.
		PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
				newIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		notificationBuilder.setContentIntent(pendIntent);
		nm.notify(1, notificationBuilder.build());
	}
	
	/**
	 * Handles the other member leaving a chat, using the same active-chat test as the
	 * profile-image handler.
	 */
	private void onChatExitArrival(Intent intent) {
		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));
		Member otherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberObj"));
		// chatId arrives as a string extra and is parsed here; a non-numeric value throws
		// NumberFormatException before any broadcast or notification.
		int chatId = Integer.parseInt(intent.getStringExtra("chatId")); 
		String activeChatIdExpr = JdHelper.getSharedPreference(this, "ACTIVE_CHAT_ID");
		boolean isNotify = false;

		Intent newIntent = (Intent)intent.clone();
		newIntent.setAction("INTENT_GCM_TO_CHAT");
		if ( !JdHelper.isActivityActive(this, R.layout.activity_chat) ) {
			isNotify = true;
		}
		else {
			if ( activeChatIdExpr.compareTo("") == 0 ) {
				isNotify = true;
			}
			else if ( activeChatIdExpr.compareTo(Integer.toString(chatId)) == 0 ) {
				isNotify = false;
			}
		}

		if (isNotify == false) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
			return;
		}

		JdHelper.wakeUp(this);

		String title = JdHelper.getString(this, R.string.noti_chat_terminated);
		String msg = "";
		
		if ( otherMemberObj.getGender() == Member.GENDER_MALE ) {
			msg = JdHelper.getString(this, R.string.noti_chat_terminated_male);
		}
		else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) {
			msg = JdHelper.getString(this, R.string.noti_chat_terminated_female);
		}
		
		Class<?> cl = LoginActivity.class;
		NotificationManager nm;
		NotificationCompat.Builder notificationBuilder;
		String pendingAction = "INTENT_GCM_TO_CHAT_LIST";

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true).setVibrate(mVibrate);

		newIntent.setClass(getApplicationContext(), cl);
		newIntent.setAction(pendingAction);
		newIntent.putExtra("msgType", "res_chat_exit");
		newIntent.putExtra("memberExpr", myMemberObj.getSerialized());
		newIntent.putExtra("otherMemberExpr", otherMemberObj.getSerialized());
		// chatId is stored as an int here, whereas the cloned incoming extras hold it as a string.
		newIntent.putExtra("chatId", chatId);
		
		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
				newIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		notificationBuilder.setContentIntent(pendIntent);
		nm.notify(1, notificationBuilder.build());
	}

	/**
	 * Handles an incoming chat word. It is stored locally before any routing decision, so the word
	 * is saved whether or not the user is notified.
	 */
	private void onMessageArrival(Intent intent) {
		String wordObjExpr = intent.getStringExtra("wordObj");
		Word wordObj = Word.getDeserialized(wordObjExpr);

		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));
		Member otherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberObj"));
		if ( mDb == null ) mDb = new DBHandler(this);

		// Storing happens first so that a screen refreshed by the broadcast below can read the new
		// word from the database.
		mDb.insertWordItem(wordObj);

		String activeChatIdExpr = JdHelper.getSharedPreference(this, "ACTIVE_CHAT_ID");
		boolean isNotify = false;
		boolean isChatListActive = JdHelper.isActivityActive(this, R.layout.activity_chat_list);

		Intent newIntent = (Intent)intent.clone();
		newIntent.setAction("INTENT_GCM_TO_CHAT");
		// The chat list takes priority. When it is showing, no notification is posted and the
		// broadcast action switches to INTENT_GCM_TO_CHAT_LIST.
		if ( isChatListActive ) {
			isNotify = false;
			newIntent.setAction("INTENT_GCM_TO_CHAT_LIST");
		}
		else if ( !JdHelper.isActivityActive(this, R.layout.activity_chat) ) isNotify = true;
		else {
			if ( activeChatIdExpr.compareTo("") == 0 ) isNotify = true;
			else if ( activeChatIdExpr.compareTo(Integer.toString(wordObj.getChatId())) == 0 ) isNotify = false;
		}

		if (isNotify == false) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
			return;
		}

		JdHelper.wakeUp(this);

		String msg = "";

		// Profile, picture and note words show a fixed resource string instead of the message text.
		if ( wordObj.getType() == Word.PROFILE_WAIT ) msg = JdHelper.getString(this, R.string.noti_profile_picture);
		else if ( wordObj.getType() == Word.IMAGE_WAIT ) msg = JdHelper.getString(this, R.string.noti_picture);
		else if ( wordObj.getType() == Word.NOTE ) msg = JdHelper.getString(this, R.string.noti_note);
		else msg = wordObj.getMsg();

		String title = "";
		// The title depends on the sender's gender. For any other gender value, title stays empty.
		if ( otherMemberObj.getGender() == Member.GENDER_MALE ) title = JdHelper.getString(this, R.string.noti_message_male);
		else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) title = JdHelper.getString(this, R.string.noti_message_female);

		Class<?> cl = LoginActivity.class;
		NotificationManager nm;
		NotificationCompat.Builder notificationBuilder;
		String pendingAction = "INTENT_GCM_TO_CHAT_LIST";

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true).setVibrate(mVibrate);

		newIntent.setClass(getApplicationContext(), cl);
		newIntent.setAction(pendingAction);
		newIntent.putExtra("msgType", "res_msg");
		newIntent.putExtra("memberExpr", myMemberObj.getSerialized());
		newIntent.putExtra("otherMemberExpr", otherMemberObj.getSerialized());
		newIntent.putExtra("chatId", wordObj.getChatId());
		
		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
				newIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		notificationBuilder.setContentIntent(pendIntent);
		nm.notify(1, notificationBuilder.build());
	}

	/**
	 * Handles the answer to a chat request the user sent. The main screen takes priority over the
	 * chat list as the broadcast target, and a notification is posted only when neither is active.
	 */
	private void onChatResultArrival(Intent intent) {
		Member otherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberObj"));
		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));
		String action = "";

		if ( JdHelper.isActivityActive(this, R.layout.activity_main) ) {
			action = "INTENT_GCM_TO_MAIN";
		}
		else if ( JdHelper.isActivityActive(this, R.layout.activity_chat_list) ) {
			action = "INTENT_GCM_TO_CHAT_LIST";
		}

		String acceptExpr = intent.getStringExtra("isAccept");
		Log.i("GCMIntentService", acceptExpr);
		// Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
		// including null, counts as a refusal.
		boolean isAccept = Boolean.parseBoolean(acceptExpr); 
		int chatId = Integer.parseInt(intent.getStringExtra("chatId"));

		// An empty action means neither the main screen nor the chat list was found active.
		if ( action.compareTo("") != 0 ) {
			Intent localIntent = (Intent)intent.clone();
			localIntent.setAction(action);
			localIntent.putExtra("msgType", "res_accept");
			localIntent.putExtra("memberExpr", myMemberObj.getSerialized());
			localIntent.putExtra("otherMemberExpr", otherMemberObj.getSerialized());
			localIntent.putExtra("chatId",chatId);
			localIntent.putExtra("isAccept", isAccept);
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
		else {
			JdHelper.wakeUp(this);
			
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

			String msg = "";
			Class<?> cl = LoginActivity.class;
			String pendingAction = "";

			// An accepted request opens the chat list when tapped, and a refusal opens the main
			// screen.
			if ( isAccept ) {
				pendingAction = "INTENT_GCM_TO_CHAT_LIST";

				if ( otherMemberObj.getGender() == Member.GENDER_MALE ) {
					msg = JdHelper.getString(this, R.string.noti_chat_start_male);
				}
				else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) {
					msg = JdHelper.getString(this, R.string.noti_chat_start_female); 
				}
			}
			else {
				pendingAction = "INTENT_GCM_TO_MAIN";

				if ( otherMemberObj.getGender() == Member.GENDER_MALE ) {
					msg = JdHelper.getString(this, R.string.noti_chat_deny_male);
				}
				else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) {
					msg = JdHelper.getString(this, R.string.noti_chat_deny_female);
				}
			}

			notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(JdHelper.getString(this, R.string.noti_chat_result))
				.setContentText(msg)
				.setAutoCancel(true).setVibrate(mVibrate);
			
			// A fresh intent is built here instead of a clone, so only the extras put below reach
			// LoginActivity.
			Intent newintent = new Intent(getApplicationContext(), cl);
			newintent.setAction(pendingAction);
			newintent.putExtra("msgType", "res_accept");
			newintent.putExtra("memberExpr", myMemberObj.getSerialized());
			newintent.putExtra("otherMemberExpr", otherMemberObj.getSerialized());
			newintent.putExtra("chatId", chatId);
			newintent.putExtra("isAccept", isAccept);
			
			newintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
					newintent, 
					PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			notificationBuilder.setContentIntent(pendIntent);
			nm.notify(1, notificationBuilder.build());
		}
	}

	/**
	 * Handles a chat request from another member. It notifies unless the main screen is active,
	 * and in that case it broadcasts to the main screen instead.
	 */
	private void onChatRequestArrival(Intent intent) {
		Member otherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberObj"));
		Member myMemberObj = Member.getDeserialized(intent.getStringExtra("myMemberObj"));

		if ( JdHelper.isActivityActive(this, R.layout.activity_main) == false ) {
			JdHelper.wakeUp(this);
			
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			
			String msg = ""; 

			if ( otherMemberObj.getGender() == Member.GENDER_MALE ) msg = JdHelper.getString(this, R.string.noti_chat_req_male);
			else if ( otherMemberObj.getGender() == Member.GENDER_FEMALE ) msg = JdHelper.getString(this, R.string.noti_chat_req_female);

			notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(JdHelper.getString(this, R.string.noti_chat_req))
				.setContentText(msg)
				.setAutoCancel(true).setVibrate(mVibrate);

			// The tap intent carries only msgType, chatId and the user's own serialized member;
			// the requester's member object is not forwarded.
			Intent newintent = new Intent(getApplicationContext(), LoginActivity.class);
			newintent.setAction("INTENT_GCM_TO_MAIN");
			newintent.putExtra("msgType", "req_accept");
			// GCM delivers every extra as a string.
			newintent.putExtra("chatId", Integer.parseInt(intent.getStringExtra("chatId")));
			newintent.putExtra("memberExpr", myMemberObj.getSerialized());

			newintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
					newintent, 
					PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			notificationBuilder.setContentIntent(pendIntent);
			nm.notify(1, notificationBuilder.build());
		}
		else {
			Intent localIntent = (Intent)intent.clone();
			localIntent.setAction("INTENT_GCM_TO_MAIN");
			localIntent.putExtra("msgType", "req_accept");
			// Replaces the string chatId copied from the incoming intent with its parsed int form
			// under the same key.
			localIntent.putExtra("chatId", Integer.parseInt(intent.getStringExtra("chatId")));
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		}
	}

	@Override
	public void onRegistered(Context ctx, String regId) {
		Log.i("GCMIntentService", "onRegistered()");
		// In-process listeners learn only that registration completed; the broadcast carries no
		// extras, so regId is not passed on.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("INTENT_GCM_REGISTERED"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onUnregistered(Context ctx, String msg) {
		Log.i("GCMIntentService", "onUnregistered()");
	}

}
