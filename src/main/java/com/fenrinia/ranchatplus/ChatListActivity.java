package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My ongoing chats, then my previous (ended) ones, each with its last word and the number of
 * pushed words not yet seen (DBHandler). A row opens ChatActivity; previous chats open read-only.
 */
public class ChatListActivity extends Activity implements AdapterView.OnItemClickListener {

	class ChatWrapper
	{
		public Chat mChat;
		public Member mOtherMember;
		public Word mLastWord = null;
		public int mNewCount;
	}

	// A pushed word or chat result while this screen is showing: reload the list.
	private BroadcastReceiver mBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			requestChatList();
		}
	};

	private ISocketIOCallback mCallback = new ISocketIOCallback.Stub() {

		@Override
		public void onSuccess(String returnEvent, String jsonExpr) throws RemoteException {
			if (returnEvent.compareTo("res_chat_list") == 0)
				onChatListArrival(jsonExpr);
		}

		@Override
		public void onFail(String cause) throws RemoteException {
		}

		// Entries are chat JSON plus "state" (0 ongoing, 1 ended), "other_member" and "last_word".
		private void onChatListArrival(String jsonExpr)
		{
			ArrayList<ChatWrapper> chattingList = new ArrayList<ChatWrapper>();
			ArrayList<ChatWrapper> chattedList = new ArrayList<ChatWrapper>();
			long serverTick = 0;

			try
			{
				JSONObject jsonObj = new JSONObject(jsonExpr);
				serverTick = jsonObj.getLong("serverTick");

				JSONArray chatArr = jsonObj.getJSONArray("chatList");
				for (int i = 0; i < chatArr.length(); i++) {
					JSONObject chatObj = chatArr.getJSONObject(i);

					ChatWrapper cw = new ChatWrapper();
					cw.mChat = Chat.getDeserialized(chatObj.toString());
					cw.mChat.setState(chatObj.getInt("state"));
					cw.mOtherMember = Member.getDeserialized(chatObj.getJSONObject("other_member").toString());
					if (!chatObj.isNull("last_word"))
						cw.mLastWord = Word.getDeserialized(chatObj.getJSONObject("last_word").toString());
					cw.mNewCount = mDb.getWordCountByChatId(cw.mChat.getId());

					if (cw.mChat.getState() == 0) chattingList.add(cw);
					else chattedList.add(cw);
				}
			}
			catch (Exception e) { Log.i("CHAT_LIST_ACTIVITY", "JSON EXCEPTION"); }

			mChatListAdapter = new ChatListAdapter(chattingList, chattedList, serverTick);
			mListView.setAdapter(mChatListAdapter);

			mLayoutLoading.setVisibility(View.GONE);
			if (mChatListAdapter.getCount() == 0) {
				mListView.setVisibility(View.GONE);
				mLayoutEmpty.setVisibility(View.VISIBLE);
			}
			else {
				mListView.setVisibility(View.VISIBLE);
				mLayoutEmpty.setVisibility(View.GONE);
			}

			// Opened from a notification: go on to that chat once, then forget the action.
			Intent intent = getIntent();
			if ("INTENT_GCM_TO_CHAT_LIST".equals(intent.getAction()) || "INTENT_GCM_TO_CHAT".equals(intent.getAction())) {
				intent.setAction("ACTION_FAST_LOGIN");
				ChatWrapper cw = mChatListAdapter.getChatById(intent.getIntExtra("chatId", 0));
				if (cw != null)
					openChat(cw);
			}
		}
	};

	private ISocketIOService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			mService = ISocketIOService.Stub.asInterface(binder);

			try {
				mService.registerCallback(mCallback);
			} catch (Exception e) { Log.i("CHAT_LIST_ACTIVITY", "REMOTE EXCEPTION"); }

			requestChatList();
		}
	};

	private Member mMyMemberObj = null;
	private DBHandler mDb = null;

	private ChatListAdapter mChatListAdapter = null;

	private View mLayoutEmpty = null;
	private View mLayoutLoading = null;
	private ListView mListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_list);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.menu_my_chat));

		mLayoutEmpty = findViewById(R.id.chat_list_layout_empty);
		mLayoutLoading = findViewById(R.id.chat_list_layout_loading);
		mListView = (ListView) findViewById(R.id.chat_list_list);
		mListView.setOnItemClickListener(this);

		mDb = new DBHandler(this);

		Intent intent = getIntent();
		mMyMemberObj = Member.getDeserialized(intent.getStringExtra("memberExpr"));

		// The tabs get my member without the notification action, which stays on this intent
		// until the list arrives.
		Intent bottomIntent = (Intent) intent.clone();
		bottomIntent.setAction("ACTION_FAST_LOGIN");
		JdHelper.bindBottomMenu(this, bottomIntent);
	}

	@Override
	public void onBackPressed()
	{
		try { mService.killService(); } catch (Exception e) {}
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
	{
		openChat(mChatListAdapter.getChatWrapper(position));
	}

	private void openChat(ChatWrapper cw)
	{
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("chatId", cw.mChat.getId());
		intent.putExtra("memberExpr", mMyMemberObj.getSerialized());
		intent.putExtra("otherMemberExpr", cw.mOtherMember.getSerialized());
		intent.putExtra("isPrevChat", cw.mChat.getState() == 1);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_chat_list_settings)
			startActivity(new Intent(this, SettingActivity.class));
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		JdHelper.setActivityState(this, R.layout.activity_chat_list, true);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBr, new IntentFilter("INTENT_GCM_TO_CHAT_LIST"));

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);

		Intent serviceIntent = new Intent(this, SocketIOService.class);
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		JdHelper.setActivityState(this, R.layout.activity_chat_list, false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBr);

		try {
			mService.unregisterCallback(mCallback);
		} catch (Exception e) { }

		unbindService(mServiceConnection);
	}

	private void requestChatList()
	{
		mLayoutLoading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLayoutEmpty.setVisibility(View.GONE);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("memberObj", new JSONObject(mMyMemberObj.getSerialized()));

			mService.requestEmit("req_chat_list", "res_chat_list", jsonObj.toString());
		} catch (Exception e) { Log.i("CHAT_LIST_ACTIVITY", "::requestChatList() EXCEPTION"); }
	}

	class ViewHolder
	{
		public View mLayoutTitleChatting;
		public TextView mTxtChattingCount;
		public View mLayoutTitleChatted;
		public TextView mTxtChattedCount;
		public View mLayoutAccept;
		public View mLayoutChat;
		public ImageView mImgProfile;
		public TextView mTxtDuration;
		public TextView mTxtDetail;
		public TextView mTxtDate;
		public TextView mTxtNewCount;
	}

	class ChatListAdapter extends BaseAdapter
	{
		// Ongoing chats first, then previous ones; mChattingCount marks where the second part
		// starts.
		private ArrayList<ChatWrapper> mList = new ArrayList<ChatWrapper>();
		private int mChattingCount;
		private long mServerTick;

		public ChatListAdapter(ArrayList<ChatWrapper> chattingList, ArrayList<ChatWrapper> chattedList, long serverTick)
		{
			mList.addAll(chattingList);
			mList.addAll(chattedList);
			mChattingCount = chattingList.size();
			mServerTick = serverTick;
		}

		public int getCount()
		{ return mList.size(); }
		public Object getItem(int position)
		{ return mList.get(position); }
		public long getItemId(int position)
		{ return 0; }

		public ChatWrapper getChatWrapper(int position)
		{ return mList.get(position); }

		public ChatWrapper getChatById(int chatId)
		{
			for (ChatWrapper cw : mList) {
				if (cw.mChat.getId() == chatId)
					return cw;
			}
			return null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (null == convertView) {
				convertView = LayoutInflater.from(ChatListActivity.this).inflate(R.layout.chat_list_row, parent, false);

				holder = new ViewHolder();
				holder.mLayoutTitleChatting = convertView.findViewById(R.id.chat_list_row_layout_title_chatting);
				holder.mTxtChattingCount = (TextView) convertView.findViewById(R.id.chat_list_row_txt_chatting_count);
				holder.mLayoutTitleChatted = convertView.findViewById(R.id.chat_list_row_layout_title_chatted);
				holder.mTxtChattedCount = (TextView) convertView.findViewById(R.id.chat_list_row_txt_chatted_count);
				holder.mLayoutAccept = convertView.findViewById(R.id.chat_list_row_layout_accept);
				holder.mLayoutChat = convertView.findViewById(R.id.chat_list_row_layout_chat);
				holder.mImgProfile = (ImageView) convertView.findViewById(R.id.chat_list_row_img_profile);
				holder.mTxtDuration = (TextView) convertView.findViewById(R.id.chat_list_row_txt_chat_duration);
				holder.mTxtDetail = (TextView) convertView.findViewById(R.id.chat_list_row_txt_chat_detail);
				holder.mTxtDate = (TextView) convertView.findViewById(R.id.chat_list_row_txt_chat_date);
				holder.mTxtNewCount = (TextView) convertView.findViewById(R.id.chat_list_row_txt_new_chat_count);

				convertView.setTag(holder);
			}
			else
			{ holder = (ViewHolder) convertView.getTag(); }

			ChatWrapper cw = mList.get(position);
			Chat chat = cw.mChat;

			// 섹션 제목(텍스트는 레이아웃): 첫 진행중 채팅과 첫 이전 채팅 위에만 보인다
			holder.mLayoutTitleChatting.setVisibility(position == 0 && mChattingCount > 0 ? View.VISIBLE : View.GONE);
			holder.mTxtChattingCount.setText(Integer.toString(mChattingCount));
			holder.mLayoutTitleChatted.setVisibility(position == mChattingCount ? View.VISIBLE : View.GONE);
			holder.mTxtChattedCount.setText(Integer.toString(mList.size() - mChattingCount));

			// The row layout is shared with the request list of MainActivity.
			holder.mLayoutAccept.setVisibility(View.GONE);
			holder.mLayoutChat.setVisibility(View.VISIBLE);

			if (cw.mOtherMember.getGender() == Member.GENDER_MALE)
				holder.mImgProfile.setImageResource(R.drawable.chat_thum_male);
			else
				holder.mImgProfile.setImageResource(R.drawable.chat_thum_female);

			// Chat length: from the start to the end, or to the server tick while it goes on.
			long end = chat.getEndDate() != null ? chat.getEndDate().getTimeInMillis() : mServerTick;
			long start = chat.getStartDate() != null ? chat.getStartDate().getTimeInMillis() : end;
			holder.mTxtDuration.setText(JdHelper.getTimeDurationExpr((int) ((end - start) / 1000), ChatListActivity.this));

			Word w = cw.mLastWord;
			long lastTime = start;
			String detail;
			if (w == null)
				detail = JdHelper.getString(ChatListActivity.this, R.string.chat_list_last_empty);
			else if (w.getType() == Word.IMAGE_WAIT)
				detail = JdHelper.getString(ChatListActivity.this, R.string.chat_list_row_picture);
			else if (w.getType() == Word.PROFILE_WAIT)
				detail = JdHelper.getString(ChatListActivity.this, R.string.chat_list_row_profile_picture);
			else if (w.getType() == Word.NOTE)
				detail = JdHelper.getString(ChatListActivity.this, R.string.mail_type_note);
			else
				detail = JdHelper.translateServerMessage(ChatListActivity.this, w.getMsg());
			if (w != null && w.getRegDate() != null)
				lastTime = w.getRegDate().getTimeInMillis();
			holder.mTxtDetail.setText(detail);

			// Age of the last word (or of the chat's start) by the server clock
			holder.mTxtDate.setText(JdHelper.getTimeSpanExpr((int) ((mServerTick - lastTime) / 1000), ChatListActivity.this));

			holder.mTxtNewCount.setText(Integer.toString(cw.mNewCount));
			holder.mTxtNewCount.setVisibility(cw.mNewCount > 0 ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}
}
