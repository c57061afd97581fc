/*
 * Shows the signed-in member's pending chat requests and lets them start a new match request,
 * cancel an unanswered one, or accept or deny one that was answered. Work goes to a bound socket
 * service: each request names an emit event and a reply event, and replies come back through
 * mCallback, which routes on the reply name. onResume registers the push receiver and starts and
 * binds the service. Once connected, the callback is registered and the list is loaded, and
 * onPause undoes both steps. Push messages arrive as local broadcasts and either reload the list
 * or move to ChatListActivity.
 */
package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Serialized member taken from the "memberExpr" extra; onCreate turns it into mMemberObj once,
	 * and only that object is used afterwards.
	 */
	private String mMemberJsonExpr;
	
	/**
	 * Registered in onResume and unregistered in onPause, so push messages reach this activity
	 * only while it is in front. It routes on the "msgType" extra, and message types other than
	 * the two below are ignored.
	 */
	private BroadcastReceiver mBr = 
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String msgType = intent.getStringExtra("msgType");

					// The intent must carry a "msgType" extra, because compareTo is called on it
					// directly.
					if (msgType.compareTo("req_accept") == 0) {
						onAcceptRequestArrival(intent);
					}
					
					if (msgType.compareTo("res_accept") == 0) {
						onAcceptChat(intent);
					}
				}
				
				private void onAcceptRequestArrival(Intent intent) {
					/*
					 * 	GCM에서 받은 메시지 유형이 수락 요청 메시지일 경우, View를 업데이트 하기 위해 리스트를 리로딩
					 */
					
					loadRequestList(mMemberObj);
				}
				
				// The incoming intent is reused, so all of its push extras are carried along to
				// ChatListActivity.
				private void onAcceptChat(Intent intent) {
					/*
					 * 	GCM에서 받은 메시지 유형이 수락 메시지일 경우, 수락되었으면 ChatListActivity로 이동처리 하고,
					 * 	거절되었으면 리스트를 리로딩 함
					 */
					
					intent.setClass(MainActivity.this, ChatListActivity.class);
					// A missing "isAccept" extra defaults to false, so the message is treated as a
					// denial: a toast is shown and the list reloads.
					boolean isAccept = intent.getBooleanExtra("isAccept", false);
					if (isAccept) {
						intent.setAction("INTENT_GCM_TO_CHAT_LIST");
						intent.setClass(MainActivity.this, ChatListActivity.class);
						startActivity(intent);
						finish();
						// After finishing, the activity's own intent is set to ACTION_FAST_LOGIN
						// so that a later onResume does not rebroadcast a push intent.
						getIntent().setAction("ACTION_FAST_LOGIN");
					}
					else {
						Toast.makeText(MainActivity.this, getResources().getString(R.string.matching_row_state_deny), Toast.LENGTH_SHORT).show();
						loadRequestList(mMemberObj);
					}
				}
			};
	
	// 화면이 갱신되었을 때 서버틱 값이 통일되도록 하기 위한 변수
	private long mServerTick = 0;
	
	/**
	 * The member is shared by loadRequestList, requestChat, and getView, which compares its id and
	 * gender against each chat.
	 */
	private Member mMemberObj = null;
	/**
	 * Replaced by a new adapter on every list reply, and stays null until the first reply arrives.
	 */
	private MainListAdapter mListAdapter = null;					
	private ListView mListView = null;
	private TextView mTxtRequestCount = null;
	private TextView mTxtMatchType = null;
	private ImageButton mBtnChatStart = null;
	/**
	 * The loading layout, state layout, and list view are toggled as a group. loadRequestList and
	 * cancelChatRequest show loading and hide the other two, and onResChatListArrival reverses
	 * that.
	 */
	private LinearLayout mLayoutLoading = null;
	private RelativeLayout mLayoutState = null;
	private LinearLayout mLayoutSwitch = null;
	private ProgressBar mProgNewChat = null;																

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i("MAIN_ACTIVITY", "onCreate()");
		
		// 액션바 제목 설정
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.menu_matching));
		
		Intent intent = getIntent();
	
		// 생성 후 바로 리스트를 갱신시키기 위해서 멤버 정보 패킹된 객체를 받음
		mMemberJsonExpr = intent.getStringExtra("memberExpr");
		
		mListView = (ListView) findViewById(R.id.main_list);
		mTxtRequestCount = (TextView) findViewById(R.id.main_txt_request_count);
		mBtnChatStart = (ImageButton) findViewById(R.id.main_btn_start_chat);
		// The button uses a touch listener rather than a click listener, and onTouch sends the
		// request on ACTION_UP.
		mBtnChatStart.setOnTouchListener(this);
		mLayoutLoading = (LinearLayout) findViewById(R.id.main_layout_loading);
		mLayoutState = (RelativeLayout) findViewById(R.id.main_layout_request_state);
		mLayoutSwitch = (LinearLayout) findViewById(R.id.main_layout_switch);
		mLayoutSwitch.setOnClickListener(this);
		mTxtMatchType = (TextView) findViewById(R.id.main_txt_match_type);
		mProgNewChat = (ProgressBar) findViewById(R.id.main_prog_loading);
		
		// 디폴트 탭 선택, 교차이성 선택된 탭을 디폴트로 설정
		mLayoutSwitch.setTag("1");
		// Tag "1" means cross matching and "0" means same matching. onClick flips the tag, and
		// requestChat sends it as match_type.
		mTxtMatchType.setText(getResources().getString(R.string.matching_option_cross));
		
		mMemberObj = Member.getDeserialized(mMemberJsonExpr);
	
		mListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
						// The adapter is null until the first list reply, so taps made before then
						// do nothing.
						if(mListAdapter != null) {
							Chat chat = (Chat)mListAdapter.getItem(position);
							
							// 아직 수락이 되지 않았을 때만 취소 팝업 띄우기
							if (chat.getActDate() == null) {
								// The id is copied into a final local so the anonymous dialog
								// listener can capture it.
								final int finalChatId = chat.getId();
								AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
								// Both dialog buttons share one listener. Only the positive button
								// cancels the request; the negative button just closes the dialog.
								DialogInterface.OnClickListener listener = 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int buttonId) {
												if (buttonId == DialogInterface.BUTTON_POSITIVE) {
													cancelChatRequest(finalChatId);
												}
											}
										};
								
								// 리소스에서 문자열 읽어들여 설정하기
								dialog.setTitle(getResources().getString(R.string.matching_dialog_cancel_title));
								dialog.setMessage(getResources().getString(R.string.matching_dialog_cancel_content));
								dialog.setCancelable(false);
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.matching_dialog_cancel_cancel), listener);
								dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.matching_dialog_cancel_ok), listener);
								dialog.show();
							}
						}
					}
			});
		intent.getAction().compareTo("ACTION_FAST_LOGIN");

		// 하단 메뉴 바인드
		Intent bottomIntent = (Intent)intent.clone(); 
		// The clone keeps this activity's extras, such as memberExpr, but its action is forced to
		// ACTION_FAST_LOGIN before it goes to the bottom menu. The activity's own intent is not
		// changed.
		bottomIntent.setAction("ACTION_FAST_LOGIN");
		JdHelper.bindBottomMenu(this, bottomIntent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("MAIN_ACTIVITY", "onPause()");
		
		// Teardown mirrors onResume. The callback is removed before unbinding so the service stops
		// calling into a paused screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBr);
		JdHelper.setActivityState(this, R.layout.activity_main, false);
		
		try {
			// mService is still null if the activity pauses before the service connects. The
			// exception is swallowed, and unbindService still runs.
			mService.unregisterCallback(mCallback);
		}
		catch(Exception e) {
			Log.i("MAIN_ACTIVITY::onPause()", "Callback unregister exception");
		}
		unbindService(mServiceConnection);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("MAIN_ACTIVITY", "onResume()");
		
		// GCM 메시지 받기를 시작함
		LocalBroadcastManager.getInstance(this).registerReceiver(mBr, new IntentFilter("INTENT_GCM_TO_MAIN"));
		JdHelper.setActivityState(this, R.layout.activity_main, true);
		
		// Notification Bar에 떠 있는 메시지 제거
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Only the notification with id 1 is cleared.
		manager.cancel(1);
		
		// A notification launch arrives with action INTENT_GCM_TO_MAIN and is re-sent locally so
		// mBr handles it, once: a copy goes out and the activity's own intent no longer carries
		// the action. This only works because the receiver is registered above first. The
		// launching intent must always carry an action.
		if (getIntent().getAction().compareTo("INTENT_GCM_TO_MAIN") == 0) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getIntent()));
			getIntent().setAction("ACTION_FAST_LOGIN");
		}
		
		Intent serviceIntent = new Intent(MainActivity.this, SocketIOService.class);
		startService(serviceIntent);
		// startService above keeps the service running after onPause unbinds it.
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Only logs. getIntent() keeps returning the first intent, so a new intent delivered here
		// is not rebroadcast by onResume.
		Log.i("MAIN_ACTIVITY", "onNewIntent ()");
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Any failure, including a service that is not yet connected, is ignored so that
			// finish always runs.
			mService.killService();
		}
		catch(Exception e) {
		}
		finish();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if(v.getId() == R.id.main_btn_start_chat) {
			ImageButton ib = (ImageButton)v;
			
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setImageResource(R.drawable.main_btn_startchat_on);
			}
			else if(e.getAction() == MotionEvent.ACTION_UP) {
				ib.setImageResource(R.drawable.main_btn_startchat);
				// requestChat disables the button, and a disabled view does not pass touches to
				// this listener. Further presses therefore send nothing until res_act re-enables
				// it.
				requestChat(mMemberObj);
			}
		}
		// Returning false lets the button run its own touch handling after the image swap.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle item selection
		switch (menuItem.getItemId()) {
		case R.id.action_main_settings:
			onActionSetting();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	private void onActionSetting() {
		/*
		 * 	우측 상단 작은 메뉴의 설정을 클릭했을 때 
		 */
		
		Intent intent = new Intent(MainActivity.this, SettingActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.main_layout_switch) {
			LinearLayout ll = (LinearLayout)v;
			// The tag is a string holding "1" or "0". For example, "1" becomes "0", right gravity,
			// the off background, and the same-match label; "0" switches back to cross.
			String state = ll.getTag().toString();
			if(Integer.parseInt(state) == 1) {
				ll.setTag("0");
				ll.setGravity(Gravity.RIGHT);
				ll.setBackgroundResource(R.drawable.menu_switch_off);
				mTxtMatchType.setText(getResources().getString(R.string.matching_option_same));
			}
			else if(Integer.parseInt(state) == 0) {
				ll.setTag("1");
				ll.setGravity(Gravity.LEFT);
				ll.setBackgroundResource(R.drawable.menu_switch_on);	
				mTxtMatchType.setText(getResources().getString(R.string.matching_option_cross));
			}
		}
	}
	
	//	SERVICE MODULE
	private ISocketIOService mService = null;
	/**
	 * The reply names match the second argument of requestEmit: res_req_chat_list comes from
	 * loadRequestList, res_act from requestChat, and res_cancel_chat_req from cancelChatRequest.
	 * Any other reply name is only logged.
	 */
	private ISocketIOCallback mCallback =
		new ISocketIOCallback.Stub() {
			
			@Override
			public void onSuccess(String returnEvent, String jsonExpr) throws RemoteException {
				Log.i("onSuccess", returnEvent + " : " + jsonExpr);
				if (returnEvent.compareTo("res_req_chat_list") == 0) {
					onResChatListArrival(jsonExpr);
				}
				else if (returnEvent.compareTo("res_act") == 0) {
					onResActArrival(jsonExpr);
				}
				else if (returnEvent.compareTo("res_cancel_chat_req") == 0) {
					onResCancelChatReq(jsonExpr);
				}
			}
			
			@Override
			public void onFail(String errExpr) throws RemoteException {
				// Failures are only logged; no view is changed here.
				Log.i("onFail", errExpr);
			}
			
			// A toast is shown for either outcome, then the list reloads. The reload's reply is
			// what clears the loading state that cancelChatRequest showed. If "success" or "cause"
			// is missing, the JSONException is caught and the reload is skipped.
			private void onResCancelChatReq(String jsonExpr) {
				try {
					JSONObject jsonObj = new JSONObject(jsonExpr);
					boolean isSuccess = jsonObj.getBoolean("success");
					
					if (isSuccess) {
						Toast.makeText(MainActivity.this, JdHelper.getString(MainActivity.this, R.string.matching_dialog_cancel_result_ok), Toast.LENGTH_SHORT).show();
					}
					else if (!isSuccess) {
						String errMsg = jsonObj.getString("cause");
						errMsg = JdHelper.translateServerMessage(MainActivity.this, errMsg); // 에러메시지 번역
						Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					}
					loadRequestList(mMemberObj);
				}
				catch(Exception e){
					Log.i("MAIN_ACTIVITY::SocketIOCallback", "JSON EXCEPTION");
				}
			}
			
			// The button and spinner are restored before parsing, so even a malformed reply
			// unlocks the start button.
			private void onResActArrival(String jsonExpr) {
				// 버튼을 눌러 접속완료를 대기해야 하는 상태일 때 키고 접속이 완료되는 순간 지움
				mBtnChatStart.setEnabled(true);
				mProgNewChat.setVisibility(ProgressBar.GONE);
				
				try {
					JSONObject jsonObj = new JSONObject(jsonExpr);
					// On success the list reloads. On failure the translated cause is shown and
					// the list is left as it is.
					boolean isSuccess = jsonObj.getBoolean("success");
					
					// 메시지가 도달했을 경우 다시 한번 더 리스트를 리로딩
					if (isSuccess) {
						loadRequestList(mMemberObj);
					}
					else if (!isSuccess) {
						String cause = jsonObj.getString("cause");
						cause = JdHelper.translateServerMessage(MainActivity.this, cause); // 에러메시지 번역
						Toast.makeText(MainActivity.this, cause, Toast.LENGTH_SHORT).show(); // 에러 출력 후 복귀
					}
				}
				catch(Exception e) {
					Log.i("MAIN_ACTIVITY::SocketIOCallback", "JSON EXCEPTION");
				}		

			}
			
			// Visibility is reset before parsing, so loading is hidden and the button re-enabled
			// even when the JSON cannot be read.
			private void onResChatListArrival(String jsonExpr) {
				mLayoutState.setVisibility(RelativeLayout.GONE);
				mLayoutLoading.setVisibility(RelativeLayout.GONE);
				mListView.setVisibility(RelativeLayout.VISIBLE);
				mBtnChatStart.setEnabled(true);
				Log.i("MAIN_ACTIVITY", jsonExpr);
			
				ArrayList<Chat> chatList = new ArrayList<Chat>();
				try {
					JSONObject jsonObj = new JSONObject(jsonExpr);
					JSONArray arr = jsonObj.getJSONArray("chatList");
					
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						// Each array element is turned back into text and parsed by
						// Chat.getDeserialized.
						Chat chat = Chat.getDeserialized(obj.toString());
						chatList.add(chat);
					}
					// The tick is read before the adapter is built, so getView measures every
					// row's age from this one server tick rather than the device clock.
					mServerTick = jsonObj.getLong("serverTick");
				
					// A fresh adapter resets every row's selection to none, which drops any
					// pending accept or deny display.
					mListAdapter = new MainListAdapter(chatList);
					mListView.setAdapter(mListAdapter);
					// For example, three chats show "3" and make the state layout visible; zero
					// chats show "0" and keep it hidden.
					mTxtRequestCount.setText(Integer.toString(chatList.size()));
					
					if (chatList.size() > 0)
						mLayoutState.setVisibility(RelativeLayout.VISIBLE);
				}
				catch (Exception e) {
					// JSON 객체를 해석할 수 없는 상태
					Log.i("MAIN_ACTIVITY", "SocketIO::JSON EXCEPTION");
				}
			}
		};
	
	/**
	 * Binding completes asynchronously. Callback registration and the first list load happen here,
	 * which is why onResume does not load the list itself.
	 */
	private ServiceConnection mServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.i("MainActivity::onServiceConnected()", "SERVICE_CONNECTED!");
				mService = ISocketIOService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
				} 
				catch (Exception e) {
					Log.i("MainActivity::onServiceConnected()", "Remote Exception!");
				}
				
				// 서비스에 붙으면 리스트를 새로고침한다
				loadRequestList(mMemberObj);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only logs; mService keeps its old value.
				Log.i("MainActivity::onServiceDisonnected()", "SERVICE_DISCONNECTED!");
			}
	};
	
	//	class 	: MainListAdapter
	class MainListAdapter extends BaseAdapter {
		
		/**
		 * Per-row answer states, kept in mSelectionList at the same index as the chat in mList.
		 */
		public static final int SELECTION_NONE = 0;
		public static final int SELECTION_ACCEPT = 1;
		public static final int SELECTION_DENY = 2;

		private ArrayList<Chat> mList = null;
		/**
		 * Filled with SELECTION_NONE to the same length as mList, and indexed by row position.
		 */
		private ArrayList<Integer> mSelectionList = null;
		
		public MainListAdapter(ArrayList<Chat> list) {
			super();
			mList = list;
			mSelectionList = new ArrayList<Integer>();
			for (int i = 0; i < mList.size(); i++) {
				mSelectionList.add(SELECTION_NONE);
			}
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports 0, so the item click handler looks chats up by position instead.
			return 0;
		}
		
		/** 
		 * public Chat getChatById(int id)
		 * 
		 * 	id에 해당하는 채팅을 리스트에서 찾아 리턴
		 */
		public Chat getChatById(int id) {
			// Scans linearly and returns the first chat whose id matches, or null when none does.
			Chat chat = null;
			for (int i = 0; i < mList.size(); i++) {		
				Chat obj = mList.get(i);
				if (obj.getId() == id) {
					chat = obj;
					break;
				}
			}
			return chat; // NULL일 경우 그 채팅, 리퀘스트는 없는걸로 간주;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A row is inflated only when there is no recycled view; the holder is cached in the
			// view's tag to skip repeated findViewById calls.
			if ( convertView == null )
			{
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				convertView = inflater.inflate( R.layout.chat_list_row, parent, false );
				holder = new ViewHolder();
				holder.mLayoutAccept = (RelativeLayout)convertView.findViewById(R.id.chat_list_row_layout_accept);
				holder.mLayoutChat = (RelativeLayout)convertView.findViewById(R.id.chat_list_row_layout_chat);
				holder.mTxtChattedCount = (TextView)convertView.findViewById(R.id.chat_list_row_txt_chatted_count);
				holder.mTxtTest = (TextView)convertView.findViewById(R.id.chat_list_row_txt_test);
				holder.mTxtDuration = (TextView)convertView.findViewById(R.id.chat_list_row_txt_chat_duration);
				holder.mTxtDate = (TextView)convertView.findViewById(R.id.chat_list_row_txt_chat_date);
				holder.mTxtLastWord = (TextView)convertView.findViewById(R.id.chat_list_row_txt_chat_detail);
				holder.mImgProfile = (ImageView)convertView.findViewById(R.id.chat_list_row_img_profile);
				holder.mImgAcceptProfile = (ImageView)convertView.findViewById(R.id.chat_list_row_accept_img_profile);
				holder.mBtnAccept = (ImageButton)convertView.findViewById(R.id.chat_list_row_btn_accept);
				holder.mBtnDeny = (ImageButton)convertView.findViewById(R.id.chat_list_row_btn_deny);
				holder.mTxtAcceptState = (TextView)convertView.findViewById(R.id.chat_list_row_txt_accept_state);
				holder.mProgDetail = (ProgressBar)convertView.findViewById(R.id.chat_list_prog_accept);
				convertView.setTag( holder );
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			Chat chat = mList.get(position);

			// 기본 상태에서는 평범한 채팅 내용을 보여주고 있으나,
			// 수락이 요청된 상태에서는 수락, 거절, 로딩 버튼이 추가된다
			holder.mLayoutAccept.setVisibility(RelativeLayout.GONE);
			// Every row starts in chat layout, so a recycled view never keeps the accept layout of
			// another row.
			holder.mLayoutChat.setVisibility(RelativeLayout.VISIBLE);
			
			String chatExpr = "";
			// If the request type or gender matches no branch below, the text stays empty and the
			// image id stays 0.
			int profileId = 0;
			
			// 요청 유형 0: 같은 성별, 1: 이성 / 성별 1: 남성, 0: 여성
			if (chat.getRequestType() == Chat.TYPE_SAME) {
				// A same-type request targets the member's own gender, and a cross-type request
				// targets the other one. For example, a male member with a cross request gets the
				// female label and thumbnail.
				if (mMemberObj.getGender() == Member.GENDER_MALE) {
					chatExpr = getResources().getString(R.string.matching_row_to_male);
					profileId = R.drawable.chat_thum_male;
				}
				else if (mMemberObj.getGender() == Member.GENDER_FEMALE) {
					chatExpr = getResources().getString(R.string.matching_row_to_female);
					profileId = R.drawable.chat_thum_female;
				}
			}
			else if (chat.getRequestType() == Chat.TYPE_CROSS) {
				if (mMemberObj.getGender() == Member.GENDER_MALE) {
					chatExpr = getResources().getString(R.string.matching_row_to_female);
					profileId = R.drawable.chat_thum_female;
				}
				else if (mMemberObj.getGender() == Member.GENDER_FEMALE) {
					chatExpr = getResources().getString(R.string.matching_row_to_male);
					profileId = R.drawable.chat_thum_male;
				}
			}
			
			holder.mImgProfile.setImageResource(profileId);
			holder.mTxtDuration.setText(chatExpr);
			// The difference is in milliseconds and is converted to whole seconds. For example, a
			// tick of 1,000,000 and a request time of 940,000 give 60,000 ms, so 60 seconds.
			long difference = mServerTick - chat.getReqDate().getTimeInMillis();
			holder.mTxtDate.setText(JdHelper.getTimeSpanExpr((int)(difference / 1000), MainActivity.this));
			String waitingMsg = getResources().getString(R.string.matching_row_waiting_expr);

			// Once a chat has an action date, the bottom text switches from waiting to
			// waiting-for-accept.
			if (chat.getActDate() != null) {
				waitingMsg = getResources().getString(R.string.matching_row_waiting_accept);
			}
			
			// 내 채팅이면서 수락 되었을 때 수락 버튼 보여주기
			if (chat.getActDate() != null && 
					chat.getMemberId1() == mMemberObj.getId())
			{
				holder.mLayoutAccept.setVisibility(RelativeLayout.VISIBLE);
				holder.mLayoutChat.setVisibility(RelativeLayout.GONE);
				holder.mImgAcceptProfile.setImageResource(profileId); // 프로필 이미지
					
				// 액션에 따라서 로딩창을 보이게 하거나 아니면 평범한 수락버튼을 보일 수도 있다
				if (mSelectionList.get(position) == SELECTION_NONE) {
					holder.mProgDetail.setVisibility(ProgressBar.GONE);
					// A recycled row may still show another row's answer.
					holder.mTxtAcceptState.setText(getResources().getString(R.string.matching_row_ask_accept));
					holder.mBtnAccept.setVisibility(ImageButton.VISIBLE);
					holder.mBtnDeny.setVisibility(ImageButton.VISIBLE);
				}
				else if (mSelectionList.get(position) == SELECTION_ACCEPT) {
					holder.mProgDetail.setVisibility(ProgressBar.VISIBLE);
					holder.mTxtAcceptState.setText(getResources().getString(R.string.matching_row_state_accept));
					holder.mBtnAccept.setVisibility(ImageButton.GONE);
					holder.mBtnDeny.setVisibility(ImageButton.GONE);
				}
				else if (mSelectionList.get(position) == SELECTION_DENY) {
					holder.mProgDetail.setVisibility(ProgressBar.VISIBLE);
					holder.mTxtAcceptState.setText(getResources().getString(R.string.matching_row_state_deny));
					holder.mBtnAccept.setVisibility(ImageButton.GONE);
					holder.mBtnDeny.setVisibility(ImageButton.GONE);					
				}
				
				// The position is copied into a final local for the listener. The listener is
				// reattached on every getView call, so a recycled button always acts on its
				// current row.
				final int fPosition = position;
				View.OnTouchListener otl = 
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							ImageButton ib = (ImageButton)v;
							
							if (v.getId() == R.id.chat_list_row_btn_accept) {
								if (e.getAction() == MotionEvent.ACTION_DOWN) {
									ib.setImageResource(R.drawable.btn_accept_small_on);
								}
								else if (e.getAction() == MotionEvent.ACTION_UP) {
									ib.setImageResource(R.drawable.btn_accept_small);
									// The choice is recorded before notifying, so the redraw at
									// once shows the spinner in place of the buttons.
									mSelectionList.set(fPosition, SELECTION_ACCEPT);
									
									// 서버 응답 전에 선택 상태를 바로 화면에 반영
									mListAdapter.notifyDataSetChanged();
									
									JSONObject param = new JSONObject();
									try {
										// The accept and deny payloads differ only in the "accept"
										// flag; the other member's id is taken from getMemberId2.
										param.put("chatId", mList.get(fPosition).getId());
										param.put("accept", true);
										param.put("memberObj", new JSONObject(mMemberObj.getSerialized()));
										param.put("otherMemberId", mList.get(fPosition).getMemberId2());
									
										mService.requestEmit("req_chat", "res_chat", param.toString());
									}
									catch (Exception err) {
										Log.i("MAIN_ACTIVITY::OnTouchListener", "JSON ERROR");
									}
								}
							}
							else if (v.getId() == R.id.chat_list_row_btn_deny) {
								if (e.getAction() == MotionEvent.ACTION_DOWN) {
									ib.setImageResource(R.drawable.btn_deny_small_on);
								}
								else if (e.getAction() == MotionEvent.ACTION_UP) {
									ib.setImageResource(R.drawable.btn_deny_small);
									// Same as accept: the state is recorded, redrawn, and then
									// sent with accept set to false.
									mSelectionList.set(fPosition, SELECTION_DENY);
									mListAdapter.notifyDataSetChanged();
									
									JSONObject param = new JSONObject();
									try {
										param.put("chatId", mList.get(fPosition).getId());
										param.put("accept", false);
										param.put("memberObj", new JSONObject(mMemberObj.getSerialized()));
										param.put("otherMemberId", mList.get(fPosition).getMemberId2());
									
										mService.requestEmit("req_chat", "res_chat", param.toString());									
									}
									catch (Exception err) {
										Log.i("MAIN_ACTIVITY::OnTouchListener", "JSON ERROR");
									}
								}
							}
							return false;
						}
				};
				holder.mBtnAccept.setOnTouchListener(otl); 
				holder.mBtnDeny.setOnTouchListener(otl);
			}
			holder.mTxtLastWord.setText(waitingMsg);
			
			return convertView;
		}
	}
	
	// ViewHolder
	class ViewHolder {
		/**
		 * One holder is cached per inflated row, and getView fills it on each bind.
		 */
		public RelativeLayout mLayoutAccept;
		public RelativeLayout mLayoutChat;
		public TextView mTxtChattedCount;
		public TextView mTxtTest;
		public TextView mTxtDuration;
		public TextView mTxtDate;
		public TextView mTxtLastWord;
		public ImageView mImgProfile;
		public ImageView mImgAcceptProfile;
		public ImageButton mBtnAccept;
		public ImageButton mBtnDeny;
		public TextView mTxtAcceptState; 
		public ProgressBar mProgDetail;
		public ViewHolder() {
			super();
		}
	}
	
	// 취소버튼 누를 때 여기를 거친다. 서버에 최종적으로 리퀘스트를 취소하자는 문구를 보내기 위함.
	private void cancelChatRequest(int chatId) {
		// 일단 UI 업데이트.
		mLayoutState.setVisibility(RelativeLayout.GONE);
		// This shows the same loading state as loadRequestList. It clears only when a list reply
		// arrives after onResCancelChatReq reloads.
		mLayoutLoading.setVisibility(RelativeLayout.VISIBLE);
		mListView.setVisibility(RelativeLayout.GONE);		
		mBtnChatStart.setEnabled(false);
		
		JSONObject jsonObj = new JSONObject();
		try {
			// Any failure in building or sending the request is swallowed, leaving the loading
			// view shown.
			jsonObj.put("chatId", chatId);
			mService.requestEmit("req_cancel_chat_req", "res_cancel_chat_req", jsonObj.toString());
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Disables the button and shows the spinner until res_act arrives. They are restored at once
	 * only if building or sending the request throws.
	 */
	private void requestChat(Member m) {
		mBtnChatStart.setEnabled(false);
		mProgNewChat.setVisibility(ProgressBar.VISIBLE);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("memberObj", new JSONObject(m.getSerialized()));
			jsonObj.put("device_type", Chat.DEVICE_ANDROID);
			// The switch tag becomes the match type: "1" is sent as 1 for cross and "0" as 0 for
			// same.
			jsonObj.put("match_type", Integer.parseInt(mLayoutSwitch.getTag().toString()));
			
			mService.requestEmit("req_act", "res_act", jsonObj.toString());
		}
		catch (Exception e) {
			mBtnChatStart.setEnabled(true);
			mProgNewChat.setVisibility(ProgressBar.GONE);
		}
	}
	/**
	 * Called when the service connects, when a push request arrives, on a push denial, and after
	 * act and cancel replies. Its reply is handled by onResChatListArrival.
	 */
	private void loadRequestList(Member m) {
		// 로딩바를 띄우고 리스트를 잠시 숨기기
		mLayoutState.setVisibility(RelativeLayout.GONE);
		mLayoutLoading.setVisibility(RelativeLayout.VISIBLE);
		mListView.setVisibility(RelativeLayout.GONE);
		mBtnChatStart.setEnabled(false);
		
		JSONObject jsonObj = new JSONObject();
		try {
			// Only the member's id is sent. The reply carries the chat list and the server tick.
			jsonObj.put("memberPk", m.getId());		
			mService.requestEmit("req_req_chat_list", "res_req_chat_list", jsonObj.toString());
		}
		catch (Exception e) {
		}
	}
}
