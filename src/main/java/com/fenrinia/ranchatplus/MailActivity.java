/*
 * Shows the signed-in member's list of mail conversations, served by SocketIOService. Each
 * onResume starts and binds the service; once connected, the activity registers mCallback and
 * emits "req_msg_list". When a "res_msg_list" event reaches mCallback, its JSON becomes
 * MessageListRow objects inside a new MailListAdapter, and the screen switches from the loading
 * layout to the list or the empty layout. Tapping a row opens MailDetailActivity. onPause
 * unregisters the callback and unbinds, so every return to the screen requests the list again.
 */
package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailActivity extends Activity implements AdapterView.OnItemClickListener{

	
	class MailWrapper
	{
		public int mOtherId;
		public int mMailCount;
		public int mOtherGender;
		public boolean mIsSent;
		public Mail mMail;
		
		public MailWrapper()
		{
			mMail = null;
		}
	}
	
		
	/**
	 * Callback handed to the service; failures are ignored, so the loading layout stays visible if
	 * no list arrives.
	 */
	private ISocketIOCallback mCallback = new ISocketIOCallback.Stub() {
		
		@Override
		public void onSuccess(String returnEvent, String jsonExpr) throws RemoteException {
			// compareTo returning 0 means exact string equality; every other event name is
			// ignored.
			if (returnEvent.compareTo("res_msg_list") == 0)
				onMessageListArrival(jsonExpr);
		}
		
		@Override
		public void onFail(String cause) throws RemoteException {
		}
		
		// Expects an object with a long "serverTick" and a "messageList" array. Each element is
		// turned back into a string so MessageListRow.getDeserialized can parse it.
		private void onMessageListArrival(String jsonExpr)
		{
			ArrayList<MessageListRow> msgList = new ArrayList<MessageListRow>();
			long serverTick = 0;
			JSONObject jsonObj = null;
			
			try
			{
				jsonObj = new JSONObject(jsonExpr);
				serverTick = jsonObj.getLong("serverTick");
				
				JSONArray msgArr = jsonObj.getJSONArray("messageList");
				JSONObject msgObj = null;
				
				for (int i = 0; i < msgArr.length(); i++){
					msgObj = msgArr.getJSONObject(i);
					MessageListRow mlr = MessageListRow.getDeserialized(msgObj.toString());
					msgList.add(mlr);
				}
			}
			catch (Exception e) { Log.i("MAIL_ACTIVITY", "JSON EXCEPTION"); }
			
			// Each arrival replaces the adapter outright instead of updating the old list.
			mMailListAdapter = new MailListAdapter(msgList, serverTick);
			mListView.setAdapter(mMailListAdapter);
			
			mLayoutLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
			mListView.setOnItemClickListener(MailActivity.this);

			// The loading layout is already hidden at this point, so an empty result leaves only
			// the empty layout visible.
			if (mMailListAdapter.getCount() == 0)
			{
				mListView.setVisibility(View.GONE);
				mLayoutEmpty.setVisibility(View.VISIBLE);
			}
		}
	};


	/**
	 * Stays null until onServiceConnected; the calls in onBackPressed and onPause catch every
	 * exception, which also covers a null reference here.
	 */
	private ISocketIOService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The callback is registered before requestMailList so the service has somewhere to
			// deliver the "res_msg_list" reply.
			mService = ISocketIOService.Stub.asInterface(binder);
			
			try {
				// A failed registration is only logged and the request is still sent.
				mService.registerCallback(mCallback);
			} catch (Exception e) { Log.i("MAIL_ACTIVITY", "REMOTE EXCEPTION1"); }

			requestMailList();
		}
	};

	
	/**
	 * Parsed from the "memberExpr" extra in onCreate and serialized again into every outgoing
	 * intent and into the list request.
	 */
	private Member mMyMemberObj = null;
	
	private MailListAdapter mMailListAdapter = null;

	private LinearLayout mLayoutEmpty = null;
	private LinearLayout mLayoutLoading = null;
	private ListView mListView = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_mail);
				
		ActionBar actionBar = getActionBar(); 
		String title = this.getResources().getString(R.string.menu_my_mail); 
		actionBar.setTitle(title);
		
		mLayoutEmpty = (LinearLayout) findViewById(R.id.mail_layout_empty); 
		mLayoutLoading = (LinearLayout) findViewById(R.id.mail_layout_loading); 
		mListView = (ListView) findViewById(R.id.mail_list);
		
		Intent intent = getIntent();
		mMyMemberObj = Member.getDeserialized(intent.getStringExtra("memberExpr")); 
		
		// Opened from a push notification: jump straight to the message detail
		if (intent.getAction().compareTo("INTENT_GCM_TO_MAIL_DETAIL") == 0){
			// The notification's "msgObj" extra supplies the message id, and otherId falls back to
			// 0 when that extra is missing.
			Intent newIntent = new Intent(this, MailDetailActivity.class);
			newIntent.putExtra("id", Message.getDeserialized(intent.getStringExtra("msgObj")).getMemberMsgId());
			newIntent.putExtra("memberExpr", mMyMemberObj.getSerialized());
			newIntent.putExtra("otherId", intent.getIntExtra("otherId", 0));
			startActivity(newIntent);
			// The action is rewritten before bindBottomMenu receives this intent, so later readers
			// of the action no longer see the notification action.
			intent.setAction("ACTION_FAST_LOGIN");
		}

		JdHelper.bindBottomMenu(this, intent);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back stops the socket service as well as closing the screen.
		try { mService.killService(); } catch (Exception e) {}
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
	{
		// Rows are looked up by position, because getItemId returns 0 for all of them. This
		// listener is only attached after an adapter exists.
		MessageListRow mlr = mMailListAdapter.getMessageListRow(position);
		
		Intent intent = new Intent(this, MailDetailActivity.class);
		intent.putExtra("id", mlr.getId());
		intent.putExtra("otherId", mlr.getOtherId());
		intent.putExtra("memberExpr", mMyMemberObj.getSerialized());
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_mail_add:
			onActionAdd();
			break;
		case R.id.action_mail_settings:
			onActionSetting();
			break;
		default:
			break;
		}
		// Always passes the item on to the superclass, whether or not it was handled above.
		return super.onOptionsItemSelected(item);
	}
	
	private void onActionSetting()
	{
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	private void onActionAdd()
	{
		Intent intent = new Intent(this, NewMailActivity.class);
		intent.putExtra("memberExpr", mMyMemberObj.getSerialized());
		startActivity(intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Intent serviceIntent = new Intent(this, SocketIOService.class);
		// Starting the service before binding keeps it running after onPause unbinds; only
		// onBackPressed asks it to stop.
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// If the connection never completed, mService is null and the exception is swallowed
		// before the unbind.
		try {
			mService.unregisterCallback(mCallback); 
		} catch (Exception e) { }
		
		unbindService(mServiceConnection);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mail, menu);
		return true;
	}
	
    
	/**
	 * Shows only the loading layout, then sends {"myMemberObj": member} as "req_msg_list" and
	 * names "res_msg_list" as the reply event that mCallback handles.
	 */
	private void requestMailList() 
	{
		mLayoutLoading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLayoutEmpty.setVisibility(View.GONE);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
			
			mService.requestEmit("req_msg_list", "res_msg_list", jsonObj.toString());
		} catch (Exception e) { Log.i("MAIL_ACTIVITY", "::requestMailList() EXCEPTION"); }
	}
	

	class ViewHolder
	{
		public ImageView mImgProfile;
		public ImageView mImgArrow;
		public TextView mTxtTitle;
		public TextView mTxtMsgCount;
		public TextView mTxtDate;
		public TextView mTxtLastMsg;
	}
	
	class MailListAdapter extends BaseAdapter 
	{	
		private ArrayList<MessageListRow> mList = null;
		/**
		 * Server clock from the response, in the same milliseconds as getTimeInMillis, so row ages
		 * do not depend on the device clock.
		 */
		private long mServerTick;
		
		public MailListAdapter(ArrayList<MessageListRow> mailList, long serverTick) 
		{ 
			mList = mailList;
			mServerTick = serverTick;
		}
		
		public int getCount() 
		{ return mList.size(); }
		public Object getItem(int position) 
		{ return mList.get(position); }
		public long getItemId(int position) 
		{ return 0; }
		
		public MessageListRow getMessageListRow(int position)
		{ return mList.get(position); }
		
		public View getView(final int position, View convertView, ViewGroup parent) {		
			ViewHolder holder;
			
			// A new row view is inflated only when none is recycled; its ViewHolder is stored as
			// the tag so recycled rows skip findViewById.
			if( null == convertView ) { 
				convertView = LayoutInflater.from(MailActivity.this).inflate(R.layout.mail_row, parent, false);
				
				holder = new ViewHolder();
				holder.mImgProfile = (ImageView) convertView.findViewById( R.id.mail_row_img_profile );
				holder.mImgArrow = (ImageView) convertView.findViewById( R.id.mail_row_img_arrow );
				holder.mTxtDate = (TextView) convertView.findViewById(R.id.mail_row_txt_date);
				holder.mTxtLastMsg = (TextView) convertView.findViewById(R.id.mail_row_txt_last_msg);
				holder.mTxtMsgCount = (TextView) convertView.findViewById(R.id.mail_row_txt_msg_count);
				holder.mTxtTitle = (TextView) convertView.findViewById(R.id.mail_row_txt_title);
				
				convertView.setTag(holder); 
			} 
			else 
			{ holder = (ViewHolder) convertView.getTag(); } 
			
			MessageListRow mlr = mList.get(position);
			
			// Age of the last message relative to the server clock, in seconds
			long diff = mServerTick - mlr.getLastMsgDate().getTimeInMillis(); 
			// Milliseconds are converted to whole seconds, for example a diff of 90500 becomes 90
			// before getTimeSpanExpr formats it.
			holder.mTxtDate.setText(JdHelper.getTimeSpanExpr((int)(diff / 1000), MailActivity.this));

			holder.mTxtMsgCount.setText(Integer.toString(mlr.getMsgCount()));
			
			// Only text and note types set this view, so a recycled row with any other type keeps
			// the text it already showed.
			if (mlr.getLastMsgType() == Message.TYPE_TEXT)
			{
				holder.mTxtLastMsg.setText(mlr.getLastMsg());
			}
			else if (mlr.getLastMsgType() == Message.TYPE_NOTE)
				holder.mTxtLastMsg.setText(JdHelper.getString(MailActivity.this, R.string.mail_type_note));
			
			// The title is blank for any gender other than male or female, and the profile image
			// below is then left as it was.
			String whoExpr = ""; 
			if (mlr.getOtherGender() == Member.GENDER_MALE) 
				whoExpr = JdHelper.getString(MailActivity.this, R.string.mail_male);
			else if (mlr.getOtherGender() == Member.GENDER_FEMALE) 
				whoExpr = JdHelper.getString(MailActivity.this, R.string.mail_female);
			
			holder.mTxtTitle.setText(whoExpr);
			
			if (mlr.getOtherGender() == Member.GENDER_MALE)
				holder.mImgProfile.setImageResource(R.drawable.chat_thum_male);
			else if (mlr.getOtherGender() == Member.GENDER_FEMALE)
				holder.mImgProfile.setImageResource(R.drawable.chat_thum_female);
			
			// The arrow shows arrow_send when the row is marked as sent and arrow_receive
			// otherwise.
			if (mlr.isSent())
				holder.mImgArrow.setImageResource(R.drawable.arrow_send);
			else
				holder.mImgArrow.setImageResource(R.drawable.arrow_receive);
			
			return convertView; 
		}
	}
	
}
