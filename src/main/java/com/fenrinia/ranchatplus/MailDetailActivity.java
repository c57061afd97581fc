/*
 * Shows one mail thread between the signed-in member and one other member, and lets the user reply
 * with text or a drawn note, delete the thread or report it. Each onResume starts and binds the
 * socket service. Once it connects, the activity registers mCallback and requests the message
 * list. Every server reply comes back through mCallback, which dispatches on the response event
 * name. A list reply rebuilds MailDetailListAdapter, whose rows wrap each Message in a MsgWrapper
 * and may end with one reply-input row. A send result or a local broadcast requests the list
 * again, and onPause undoes the registrations, so service calls belong between a connection and
 * the next pause.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sdraw.SDrawLibrary;
import com.samsung.spensdk.SCanvasView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailDetailActivity extends Activity {

	/**
	 * Id of the other member, from the "otherId" extra (0 when absent), sent as otherMemberId in
	 * every list request.
	 */
	private int mOtherMemberId;
	/**
	 * Theme flag chosen in onCreate from the IS_BRIGHT preference and read again by every row in
	 * getView.
	 */
	private boolean mIsBright;
	/**
	 * Thread id, from the "id" extra (0 when absent); it goes into every list, send, delete and
	 * report request and is saved as MEMBER_MSG_ID on each resume.
	 */
	private int mMemberMsgId;
	/**
	 * Service callback registered on each connection; the service reports results by the response
	 * event name given as the second argument of requestEmit, so each name tested here must match
	 * one passed in a request.
	 */
	private ISocketIOCallback mCallback = new ISocketIOCallback.Stub() {

		@Override
		public void onSuccess(String returnEvent, String jsonExpr)
				throws RemoteException {
			// compareTo returning 0 means the strings are equal; event names not listed here are
			// ignored.
			if (returnEvent.compareTo("res_msg_detail_list") == 0) {
				onMailDetailListArrival(jsonExpr);
			} else if (returnEvent.compareTo("res_msg_send") == 0) {
				onMailSendResultArrival(jsonExpr);
			} else if (returnEvent.compareTo("res_msg_delete") == 0) {
				onMailDeleteResultArrival(jsonExpr);
			} else if (returnEvent.compareTo("res_report_msg") == 0) {
				onMailReportResultArrival(jsonExpr);
			}
		}

		@Override
		public void onFail(String cause) throws RemoteException {
		}
		
		// The payload is not read; this only undoes the loading state set by onActionReport and
		// confirms with a toast.
		private void onMailReportResultArrival(String jsonExpr) {
			mLayoutLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
			Toast.makeText(MailDetailActivity.this, JdHelper.getString(MailDetailActivity.this, R.string.mail_result_report), Toast.LENGTH_SHORT).show();
		}
		
		// Any delete reply closes the screen, so the list hidden by onActionDelete is never shown
		// again.
		private void onMailDeleteResultArrival(String jsonExpr) {
			Toast.makeText(MailDetailActivity.this, JdHelper.getString(MailDetailActivity.this, R.string.mail_result_delete), Toast.LENGTH_SHORT).show();
			MailDetailActivity.this.finish();
		}

		// A reply that fails to parse leaves success false, so it is handled like a refused send,
		// with cause still empty.
		private void onMailSendResultArrival(String jsonExpr) {
			boolean success = false;
			String cause = "";
			try {
				JSONObject jsonObj = new JSONObject(jsonExpr);
				success = jsonObj.getBoolean("success");
				if (!success) {
					cause = jsonObj.getString("cause");
				}
			} catch (Exception e) {
			}

			// Both branches reload the list. The reload builds a new adapter and new wrappers, and
			// that is what clears mIsSending and brings back the send button after a successful
			// send, because the success path never resets it.
			if (success) {
				requestMailList();
			} else {
				Toast.makeText(MailDetailActivity.this, JdHelper.translateServerMessage(MailDetailActivity.this, cause), Toast.LENGTH_SHORT).show();
				requestMailList();
			}
		}

		// Rebuilds the whole adapter from the server list, replacing every wrapper, so any drawing
		// or unsent text held by the old input row is dropped.
		private void onMailDetailListArrival(String jsonExpr) {

			// Loading is hidden before parsing, so on a JSON error the old adapter, if any, is
			// shown again unchanged.
			mLayoutLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			ArrayList<Message> msgList = new ArrayList<Message>();

			try {
				JSONObject jsonObj = new JSONObject(jsonExpr);
				// Message ages are measured against this server time rather than the device clock.
				long serverTick = jsonObj.getLong("serverTick");

				JSONArray jsonArr = jsonObj.getJSONArray("msgList");

				boolean isSentRequired = false;

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject msgObj = jsonArr.getJSONObject(i);
					// Message.getDeserialized takes a string, so each array element is serialized
					// again before it is parsed.
					Message msg = Message.getDeserialized(msgObj.toString());
					msgList.add(msg);

					// Only the last message decides the input row: if its sender is not the user,
					// it is the user's turn to reply. Example: senders [me, other] append an input
					// row; [other, me] do not; an empty list runs no iterations and appends none.
					if ((i == jsonArr.length() - 1)) {
						if (msg.getMemberId() != mMyMemberObj.getId()) {
							isSentRequired = true;
						}
					}
				}

				mMailDetailListAdapter = new MailDetailListAdapter(msgList,
						serverTick, isSentRequired);
				mListView.setAdapter(mMailDetailListAdapter);
				// Scrolls to the newest row, which is the input row when one was appended.
				mListView.setSelection(mMailDetailListAdapter.getCount() - 1);
			} catch (Exception e) {
				Log.i("MAIL_DETAIL_ACTIVITY", "JSON EXCEPTIOIN");
			}
		}
	};

	/**
	 * Connection callbacks: registering mCallback before requesting the list ensures the list
	 * reply has a receiver.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mService = ISocketIOService.Stub.asInterface(binder);
			try {
				mService.registerCallback(mCallback);
			} catch (Exception e) {
				Log.i("MAIL_DETAIL_ACTIVITY", "REMOTE EXCEPTION!");
			}

			// The first request is made here because requestMailList dereferences mService, which
			// is assigned only above; since binding happens on every resume, every resume reloads
			// the thread.
			requestMailList();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Local broadcast raised when a new message for this screen arrives while it is in front; it
	 * is registered only from onResume to onPause.
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().compareTo("INTENT_GCM_TO_MAIL_DETAIL") == 0) {
				Toast.makeText(MailDetailActivity.this, JdHelper.getString(MailDetailActivity.this, R.string.mail_receive_message), Toast.LENGTH_SHORT).show();
				requestMailList();
			}
		}
	};

	/**
	 * Stays null until the first connection; every request method calls through it without a null
	 * check.
	 */
	private ISocketIOService mService = null;
	private Member mMyMemberObj = null;

	private MailDetailListAdapter mMailDetailListAdapter = null;

	private RelativeLayout mLayoutRoot = null;
	private LinearLayout mLayoutLoading = null;
	private ListView mListView = null;

	private MenuItem mMenuDelete = null;

	private boolean mIsOpened = false;

	/**
	 * When a hardware keyboard becomes available, focus moves to the reply field of the adapter's
	 * input row, if one has been bound.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Log.i("MAIN_DETAIL_ACTIVITY", "KEYBOARD SHOWN!");
			if (mMailDetailListAdapter != null) {
				mMailDetailListAdapter.setFocusToEdit();
			}
		}
	}

	/**
	 * Reads the signed-in member, the other member's id and the thread id from the launching
	 * intent, then applies the theme and action bar before any data is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_detail);

		mLayoutRoot = (RelativeLayout) findViewById(R.id.mail_detail_layout_root);
		mLayoutLoading = (LinearLayout) findViewById(R.id.mail_detail_layout_loading);
		mListView = (ListView) findViewById(R.id.mail_detail_list);

		Intent intent = getIntent();
		mMyMemberObj = Member.getDeserialized(intent
				.getStringExtra("memberExpr"));
		mOtherMemberId = intent.getIntExtra("otherId", 0);
		mMemberMsgId = intent.getIntExtra("id", 0);

		String isBright = JdHelper.getSharedPreference(this, "IS_BRIGHT");
		// An empty value or "on" selects the light theme and "off" the dark one; any other value
		// leaves mIsBright at its default of false.
		if (isBright.compareTo("") == 0) {
			mIsBright = true;
		} else if (isBright.compareTo("on") == 0) {
			mIsBright = true;
		} else if (isBright.compareTo("off") == 0) {
			mIsBright = false;
		}

		if (mIsBright) {
			// The same two colours are applied to each row in getView, so the screen and rows
			// match.
			mLayoutRoot.setBackgroundColor(Color.rgb(246, 246, 246));
		} else {
			mLayoutRoot.setBackgroundColor(Color.rgb(68, 68, 68));
		}

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.mail_detail_title));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		NotificationManager nm = (NotificationManager) MailDetailActivity.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(2);

		// Seeds the reply mode with TEXT. getView treats any value other than "TEXT" as pen mode,
		// so without this seed an empty value would open the input row in pen mode.
		if (JdHelper.getSharedPreference(this, "MAIL_INPUT_MODE").compareTo(
				"") == 0) {
			JdHelper.setSharedPreference(this, "MAIL_INPUT_MODE", "TEXT");
		}
	}
	
	/**
	 * Asks for confirmation in a dialog that cannot be dismissed by back or outside touches. One
	 * listener serves both buttons and acts only on the positive one: it hides the list behind the
	 * loading panel and emits req_report_msg with the member and thread id.
	 * onMailReportResultArrival then restores the list.
	 */
	private void onActionReport() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.create();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					MailDetailActivity.this.mLayoutLoading
							.setVisibility(View.VISIBLE);
					MailDetailActivity.this.mListView
							.setVisibility(View.GONE);

					JSONObject param = new JSONObject();
					try {
						param.put("myMemberObj", new JSONObject(
								mMyMemberObj.getSerialized()));
						param.put("memberMsgId", mMemberMsgId);

						MailDetailActivity.this.mService.requestEmit(
								"req_report_msg", "res_report_msg",
								param.toString());
					} catch (Exception e) {
						Log.i("MAIL_DETAIL_ACTIVITY",
								"onActionDelete() EXCEPTION");
					}
				}
			}
		};

		dialog.setTitle(JdHelper.getString(
				MailDetailActivity.this,
				R.string.mail_dialog_report_title));
		dialog.setMessage(getResources().getString(
				R.string.dialog_report_mail));
		dialog.setCancelable(false);
		dialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				JdHelper.getString(
						MailDetailActivity.this,
						R.string.mail_dialog_report_cancel),
				listener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, JdHelper
				.getString(MailDetailActivity.this,
						R.string.mail_dialog_report_ok),
				listener);

		dialog.show();
	}

	/**
	 * Same confirmation flow as onActionReport, but it emits req_msg_delete, and the reply is
	 * handled by onMailDeleteResultArrival, which closes the screen rather than restoring the
	 * list.
	 */
	private void onActionDelete() {

		AlertDialog dialog = new AlertDialog.Builder(this)
				.create();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					MailDetailActivity.this.mLayoutLoading
							.setVisibility(View.VISIBLE);
					MailDetailActivity.this.mListView
							.setVisibility(View.GONE);

					JSONObject param = new JSONObject();
					try {
						param.put("myMemberObj", new JSONObject(
								mMyMemberObj.getSerialized()));
						param.put("memberMsgId", mMemberMsgId);

						MailDetailActivity.this.mService.requestEmit(
								"req_msg_delete", "res_msg_delete",
								param.toString());
					} catch (Exception e) {
						Log.i("MAIL_DETAIL_ACTIVITY",
								"onActionDelete() EXCEPTION");
					}
				}
			}
		};

		dialog.setTitle(JdHelper.getString(
				MailDetailActivity.this,
				R.string.mail_dialog_delete_title));
		dialog.setMessage(JdHelper.getString(
				MailDetailActivity.this,
				R.string.mail_dialog_delete_text));
		dialog.setCancelable(false);
		dialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				JdHelper.getString(
						MailDetailActivity.this,
						R.string.mail_dialog_delete_cancel),
				listener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, JdHelper
				.getString(MailDetailActivity.this,
						R.string.mail_dialog_delete_ok),
				listener);

		dialog.show();
	}

	/**
	 * Home closes the screen, and the two menu actions open their dialogs; every case still
	 * returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_mail_detail_report:
			onActionReport();
			break;
		case R.id.action_mail_detail_delete:
			onActionDelete();
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mail_detail, menu);
		mMenuDelete = menu.findItem(R.id.action_mail_detail_delete);
		return true;
	}

	/**
	 * Registers the push receiver, records through JdHelper that this layout is in front and which
	 * thread it shows, then starts and binds the service. startService keeps the service alive
	 * after onPause unbinds.
	 */
	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(mBr,
				new IntentFilter("INTENT_GCM_TO_MAIL_DETAIL"));

		JdHelper.setActivityState(this, R.layout.activity_mail_detail, true);
		JdHelper.setSharedPreference(this, "MEMBER_MSG_ID",
				Integer.toString(mMemberMsgId));

		Intent svcIntent = new Intent(this, SocketIOService.class);
		startService(svcIntent);
		bindService(svcIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Undoes onResume in the same order; mService keeps its old reference after unbinding.
	 */
	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBr);

		JdHelper.setActivityState(this, R.layout.activity_mail_detail, false);
		try {
			mService.unregisterCallback(mCallback);
		} catch (Exception e) {
			Log.i("MAIL_DETAIL_ACTIVITY", "REMOTE EXCEPTION ON onPause()");
		}
		unbindService(mServiceConnection);
	}

	/**
	 * Emits the message together with the sender's member object; the reply arrives as
	 * res_msg_send in onMailSendResultArrival.
	 */
	private void sendMail(Message m) {
		JSONObject param = new JSONObject();

		try {
			param.put("msgObj", new JSONObject(m.getSerialized()));
			param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));

			mService.requestEmit("req_msg_send", "res_msg_send",
					param.toString());
		} catch (Exception e) {
			Log.i("MAIL_DETAIL_ACTIVITY", "::sendMail() EXCEPTION");
		}
	}

	/**
	 * Runs a two-stage pipeline: ImageCropThread prepares the drawn bitmap, and ImageUploadThread
	 * uploads it. The upload returns an image id, which is sent as a TYPE_NOTE message. Both
	 * failure paths clear the wrapper's sending flag and rebind, so the send button returns and
	 * the pen area gets focus back. On success the flag stays set until the send reply reloads the
	 * list.
	 */
	private void sendMailNote(Bitmap bitmap, MsgWrapper mw,
			RelativeLayout layoutPen) {
		// Copied into final locals so the anonymous listeners below can capture them.
		final MsgWrapper finalMw = mw;
		final RelativeLayout finalLayoutPen = layoutPen;

		new ImageCropThread(bitmap, new ImageCropThread.ResultListener() {

			@Override
			public void onSuccess(Bitmap bit) {

				new ImageUploadThread(bit, 0,
						new ImageUploadThread.ImageUploadResultListener() {

							@Override
							public void onSuccess(int imageId, int idx,
									String imageFileName) {
								Message newMsg = new Message();
								// A note's text is this fixed string, and its content is carried
								// by the uploaded image id with TYPE_NOTE.
								newMsg.setMsg("NOTE_TEXT");
								newMsg.setMemberId(mMyMemberObj.getId());
								newMsg.setMemberMsgId(mMemberMsgId);
								newMsg.setType(Message.TYPE_NOTE);
								newMsg.setImgId(imageId);
								newMsg.setRegDate(Calendar.getInstance());

								JSONObject param = new JSONObject();

								try {
									param.put("msgObj", new JSONObject(
											newMsg.getSerialized()));
									param.put("myMemberObj", new JSONObject(
											mMyMemberObj.getSerialized()));

									mService.requestEmit("req_msg_send",
											"res_msg_send", param.toString());
								} catch (Exception e) {
									Log.i("MAIL_DETAIL_ACTIVITY",
											"::sendMail() EXCEPTION");
								}
							}

							@Override
							public void onFail(String cause) {
								finalMw.mIsSending = false;
								mMailDetailListAdapter
										.notifyDataSetChanged();

								Toast.makeText(
										MailDetailActivity.this,
										JdHelper.getString(
												MailDetailActivity.this,
												R.string.mail_err_transfer_error),
										Toast.LENGTH_SHORT).show();

								finalLayoutPen.requestFocus();
							}
						}).start();
			}

			@Override
			public void onFail(String cause) {
				// Only ERR_NO_PIC and ERR_SMALL_PIC map to a message; any other cause shows an
				// empty toast text.
				String msg = "";
				if (cause.compareTo("ERR_NO_PIC") == 0) {
					msg = getResources().getString(
							R.string.chat_err_spen_no_content);
				} else if (cause.compareTo("ERR_SMALL_PIC") == 0) {
					msg = getResources().getString(
							R.string.chat_err_spen_small_content);
				}

				finalMw.mIsSending = false;
				mMailDetailListAdapter.notifyDataSetChanged();

				Toast.makeText(MailDetailActivity.this, msg,
						Toast.LENGTH_SHORT).show();

				finalLayoutPen.requestFocus();
			}
		}).start();
	}

	/**
	 * Hides the list behind the loading panel until onMailDetailListArrival shows it again; the
	 * request names the user, the other member and the thread.
	 */
	private void requestMailList() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		JSONObject param = new JSONObject();
		try {
			param.put("myMemberObj", new JSONObject(mMyMemberObj
					.getSerialized()));
			param.put("otherMemberId", mOtherMemberId);
			param.put("memberMsgId", mMemberMsgId);

			mService.requestEmit("req_msg_detail_list", "res_msg_detail_list",
					param.toString());
		} catch (Exception e) {
			Log.i("MAIL_DETAIL_ACTIVITY", "::requestMailList() EXCEPTION");
		}
	}

	/**
	 * Per-row state kept beside each Message. mMsg is null and mIsSentField is true only for the
	 * reply-input row. The canvases and tools live here rather than in row views so that a drawing
	 * follows its row when views are recycled. mImgDownloading stops a note image from being
	 * fetched again on each bind.
	 */
	class MsgWrapper {
		public Message mMsg = null;

		public boolean mIsSentField = false;
		public boolean mIsSending = false;

		public boolean mIsNote = false;
		public String mInputTemp = "";
		public SCanvasView mSCanvas = null;
		public SCanvasToolWrapper mToolWrapper = null;

		public NormalDrawView mPlainCanvas = null;
		public NormalDrawToolWrapper mPlainCanvasTool = null;
		public boolean mImgDownloading = false;
	}

	/**
	 * Caches the row's child views as the tag of each inflated row, so recycled rows skip the
	 * findViewById lookups.
	 */
	class ViewHolder {
		public LinearLayout mLayoutRoot = null;
		public ImageView mImgProfile = null;
		public TextView mTxtTitle = null;
		public TextView mTxtDate = null;
		public TextView mTxtMsg = null;
		public ImageView mImgNote = null;
		public ProgressBar mProgImageDownload = null;

		public ImageView mImgTop = null;
		public RelativeLayout mLayoutMid = null;
		public ImageView mImgBottom = null;

		public RelativeLayout mLayoutMailRead = null;
		public LinearLayout mLayoutMailWrite = null;
		public ImageButton mBtnSend = null;
		public ProgressBar mProgSend = null;
		public ImageButton mBtnMode = null;
		public RelativeLayout mLayoutPen = null;
		public EditText mEditContent = null;
		public RelativeLayout mLayoutPenWrapper = null;
		public RelativeLayout mLayoutPlainCanvasWrapper = null;

		public NormalDrawView mViewPlainCanvas = null;
	}

	/**
	 * Adapter over one snapshot of the thread; it is replaced entirely on every list reply rather
	 * than updated in place.
	 */
	class MailDetailListAdapter extends BaseAdapter {
		private ArrayList<MsgWrapper> mList = null;
		private EditText mEditText = null;
		private boolean mIsNoteSupported = false;
		private NormalDrawToolWrapper mPlainTool = null;
		private long mServerTick;

		/**
		 * Wraps each message in order and, when isSentRequired is true, appends one input wrapper.
		 * Example: three messages with isSentRequired true give four rows, the last being the
		 * input row.
		 */
		public MailDetailListAdapter(ArrayList<Message> msgList,
				long serverTick, boolean isSentRequired) {
			mList = new ArrayList<MsgWrapper>();
			for (int i = 0; i < msgList.size(); i++) {
				MsgWrapper mw = new MsgWrapper();
				mw.mIsSentField = false;
				mw.mMsg = msgList.get(i);
				mList.add(mw);
			}

			if (isSentRequired) {
				MsgWrapper mw = new MsgWrapper();
				mw.mIsSentField = true;
				mw.mMsg = null;
				mList.add(mw);
			}

			mServerTick = serverTick;

			// Pen 지원 여부 확인
			if (!SDrawLibrary.isSupportedModel()) {
				mIsNoteSupported = false;
			} else {
				mIsNoteSupported = true;
			}
		}

		/**
		 * mEditText is the reply field of the input row most recently bound, so this does nothing
		 * before that row has been shown.
		 */
		public void setFocusToEdit() {
			if (mEditText != null) {
				mEditText.requestFocus();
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

		/**
		 * Every row reports id 0; the adapter does not provide per-row ids.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds a row in one of two ways. A message row shows the text or the note image, the
		 * sender side and the message age. The input row shows a text field or a drawing area,
		 * chosen by the saved reply mode, plus send and mode buttons. While the row is sending, a
		 * progress bar replaces them.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(MailDetailActivity.this);
				convertView = inflater.inflate(R.layout.mail_detail_row,
						parent, false);

				holder = new ViewHolder();
				holder.mImgProfile = (ImageView) convertView
						.findViewById(R.id.mail_detail_row_img_profile);
				holder.mLayoutRoot = (LinearLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_root);
				holder.mTxtDate = (TextView) convertView
						.findViewById(R.id.mail_detail_row_txt_date);
				holder.mTxtMsg = (TextView) convertView
						.findViewById(R.id.mail_detail_row_txt_msg);
				holder.mTxtTitle = (TextView) convertView
						.findViewById(R.id.mail_detail_row_txt_title);
				holder.mLayoutMailRead = (RelativeLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_mail_read);
				holder.mLayoutMailWrite = (LinearLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_mail_write);
				holder.mBtnSend = (ImageButton) convertView
						.findViewById(R.id.mail_detail_row_btn_send);
				holder.mProgSend = (ProgressBar) convertView
						.findViewById(R.id.mail_detail_row_prog_send);
				holder.mEditContent = (EditText) convertView
						.findViewById(R.id.mail_detail_row_edit_msg);

				holder.mImgTop = (ImageView) convertView
						.findViewById(R.id.mail_detail_row_img_top);
				holder.mLayoutMid = (RelativeLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_mid);
				holder.mImgBottom = (ImageView) convertView
						.findViewById(R.id.mail_detail_row_img_bottom);
				holder.mBtnMode = (ImageButton) convertView
						.findViewById(R.id.mail_detail_row_btn_mode);
				holder.mLayoutPen = (RelativeLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_pen);
				holder.mImgNote = (ImageView) convertView
						.findViewById(R.id.mail_detail_row_img_note);
				holder.mProgImageDownload = (ProgressBar) convertView
						.findViewById(R.id.mail_detail_row_prog_note_loading);

				holder.mLayoutPenWrapper = (RelativeLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_pen_wrapper);

				holder.mLayoutPlainCanvasWrapper = (RelativeLayout) convertView
						.findViewById(R.id.mail_detail_row_layout_plain_canvas_wrapper);
				holder.mViewPlainCanvas = (NormalDrawView) convertView
						.findViewById(R.id.mail_detail_row_view_plain_canvas);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MsgWrapper mw = mList.get(position);

			// Recycled views may come from either theme state, so the background is set on every
			// bind.
			if (mIsBright) {
				holder.mLayoutRoot.setBackgroundColor(Color.rgb(246, 246, 246));
			} else if (!mIsBright) {
				holder.mLayoutRoot.setBackgroundColor(Color.rgb(68, 68, 68));
			}

			if (!mw.mIsSentField) {
				// [케이스 1] 답 입력 필드가 아닌 경우
				// [케이스 1-1] 사진 쪽지인 경우
				// [케이스 1-1-1] 자기 것이 아닌 경우
				// [케이스 1-1-2] 자기 것인 경우
				// [케이스 1-2] 일반 메세지인 경우
				// [케이스 1-2-1] 자기 것이 아닌 경우
				// [케이스 1-2-2] 자기 것인 경우

				// [케이스 1] 답 입력 필드가 아닌 경우

				holder.mLayoutMailRead.setVisibility(View.VISIBLE);
				holder.mLayoutMailWrite.setVisibility(View.GONE);
				holder.mTxtMsg.setVisibility(View.VISIBLE);

				Message m = mw.mMsg;

				if (m.getType() == Message.TYPE_NOTE) {
					// [케이스 1-1] 사진 쪽지인 경우
					holder.mTxtMsg.setVisibility(View.GONE);
					holder.mImgNote.setVisibility(View.GONE);
					holder.mProgImageDownload.setVisibility(View.GONE);

					// A missing bitmap starts one download per Message. On success the bitmap is
					// stored on the Message and the list is rebound, which then takes the branch
					// that shows the image. No failure callback is given here, so a failed
					// download leaves the progress bar showing.
					if (m.getImage() == null) {
						holder.mProgImageDownload.setVisibility(View.VISIBLE);

						if (!mw.mImgDownloading) {

							Log.i("MAIL_DETAIL_ACTIVITY", "NOTE IMAGE ID "
									+ Integer.toString(m.getImgId()));

							// Set before the thread starts so that rebinds during the download do
							// not start a second one.
							mw.mImgDownloading = true;

							// The note's image id is sent as a query parameter of the image
							// request.
							String url = "http://server.example/~app/get_image.php?imgid="
									+ Integer.toString(m.getImgId())
									+ "&thumb=0";

							final Message finalM = m;

							new ImageDownloadThread(url, position,
									new ImageDownloadThread.DownloadResultListener() {

										@Override
										public void onDownloadSuccess(int idx,
												Bitmap bitmap) {
											finalM.setImage(bitmap);
											mMailDetailListAdapter.notifyDataSetChanged();
										}
									}).start();
						}
					} else {
						holder.mImgNote.setVisibility(View.VISIBLE);
						holder.mImgNote.setImageBitmap(m.getImage());
					}
				} else if (m.getType() == Message.TYPE_TEXT) {
					// [케이스 1-2] 일반 메세지인 경우
					holder.mTxtMsg.setVisibility(View.VISIBLE);
					holder.mImgNote.setVisibility(View.GONE);
					holder.mProgImageDownload.setVisibility(View.GONE);

					holder.mTxtMsg.setText(m.getMsg());
				}

				if (m.getMemberId() == mMyMemberObj.getId()) {
					// [케이스 1-1-2] 자기 것인 경우
					// [케이스 1-2-2] 자기 것인 경우

					holder.mLayoutRoot.setGravity(Gravity.RIGHT);
					holder.mTxtTitle.setText(JdHelper.getString(
							MailDetailActivity.this, R.string.mail_me));

					// GENDER_MALE uses the male thumbnail and GENDER_FEMALE the female one. The other
					// member's gender comes from the message, not from a member object.
					if (mMyMemberObj.getGender() == Member.GENDER_MALE) {
						holder.mImgProfile
								.setImageResource(R.drawable.chat_thum_male);
					} else if (mMyMemberObj.getGender() == Member.GENDER_FEMALE) {
						holder.mImgProfile
								.setImageResource(R.drawable.chat_thum_female);
					}

				} else {
					// [케이스 1-1-1] 자기 것이 아닌 경우
					// [케이스 1-2-1] 자기 것이 아닌 경우

					holder.mLayoutRoot.setGravity(Gravity.LEFT);
					String text = "";

					if (m.getOtherGender() == Member.GENDER_MALE) {
						// [케이스 1-2-1-1] 상대가 남자인 경우

						text = JdHelper.getString(MailDetailActivity.this,
								R.string.mail_male);
					} else if (m.getOtherGender() == Member.GENDER_FEMALE) {
						// [케이스 1-2-1-2] 상대가 여자인 경우
						text = JdHelper.getString(MailDetailActivity.this,
								R.string.mail_female);
					}

					holder.mTxtTitle.setText(text);

					if (m.getOtherGender() == Member.GENDER_MALE) {
						holder.mImgProfile
								.setImageResource(R.drawable.chat_thum_male);
					} else if (m.getOtherGender() == Member.GENDER_FEMALE) {
						holder.mImgProfile
								.setImageResource(R.drawable.chat_thum_female);
					}
				}

				// Age in milliseconds against the server tick, converted to whole seconds.
				// Example: server tick 1,000,090,000 and registration time 1,000,000,000 give
				// 90,000 ms, so 90 is passed to getTimeSpanExpr.
				long tickDiff = mServerTick - m.getRegDate().getTimeInMillis();
				holder.mTxtDate.setText(JdHelper.getTimeSpanExpr(
						(int) (tickDiff / 1000), MailDetailActivity.this));

			} else {
				// [케이스 2] 답 입력 필드인 경우

				holder.mLayoutRoot.setGravity(Gravity.RIGHT);

				holder.mLayoutMailRead.setVisibility(View.GONE);
				holder.mLayoutMailWrite.setVisibility(View.VISIBLE);
				holder.mTxtMsg.setVisibility(View.GONE);
				holder.mImgNote.setVisibility(View.GONE);
				holder.mProgImageDownload.setVisibility(View.GONE);

				// The mode is read from the preference on every bind. A toggle saved by the mode
				// button therefore takes effect on the next notifyDataSetChanged.
				if (!mw.mIsSending) {
					// [케이스 3] 전송 중이 아닌 경우

					if (JdHelper.getSharedPreference(MailDetailActivity.this,
							"MAIL_INPUT_MODE").compareTo("TEXT") == 0) {
						mw.mIsNote = false;
					} else {
						mw.mIsNote = true;
					}

					if (mw.mIsNote) {
						holder.mImgTop
								.setImageResource(R.drawable.setting_biglabel_top);
						holder.mLayoutMid
								.setBackgroundResource(R.drawable.backrepeat);
						holder.mImgBottom
								.setImageResource(R.drawable.setting_biglabel_bot);
						holder.mBtnMode
								.setImageResource(R.drawable.chat_btn_text);
						holder.mEditContent.setVisibility(View.GONE);
						holder.mLayoutPenWrapper.setVisibility(View.VISIBLE);

						// Devices where the pen library reports support get the pen canvas; all
						// others get the plain NormalDrawView canvas.
						if (mIsNoteSupported) {
							holder.mLayoutPenWrapper
									.setVisibility(View.VISIBLE);
							holder.mLayoutPlainCanvasWrapper
									.setVisibility(View.GONE);

							// The pen canvas is created once per wrapper. It moves, with new
							// tools, into whichever recycled row view shows this row; the pen
							// layout is emptied first so that the row does not keep another
							// row's canvas.
							if (mw.mSCanvas == null) {
								mw.mSCanvas = new SCanvasView(
										MailDetailActivity.this);
							}
							if (mw.mSCanvas.getParent() != holder.mLayoutPen) {
								if (mw.mSCanvas.getParent() != null)
									((ViewGroup) mw.mSCanvas.getParent()).removeView(mw.mSCanvas);
								holder.mLayoutPen.removeAllViews();
								holder.mLayoutPen.addView(mw.mSCanvas);

								mw.mToolWrapper = new SCanvasToolWrapper(
										MailDetailActivity.this, mw.mSCanvas,
										convertView
												.findViewById(R.id.scanvas_tools_root));
								mw.mToolWrapper.applySCanvasTools();
							}

							// Posted so that it runs after the list lays out the rebound row; it
							// keeps the input row in view and gives the pen canvas focus on every
							// bind in pen mode.
							mListView.post(new Runnable() {
								@Override
								public void run() {
									mListView
											.setSelection(
                                                    mMailDetailListAdapter
															.getCount() - 1);
									mw.mSCanvas.requestFocus();
								}
							});

						} else {
							holder.mLayoutPenWrapper.setVisibility(View.GONE);
							holder.mLayoutPlainCanvasWrapper
									.setVisibility(View.VISIBLE);

							// The plain drawing tool is made again whenever the row is shown in
							// another recycled row view, so that the wrapper's canvas references
							// point at the canvas on screen.
							if (mPlainTool == null || mw.mPlainCanvas != holder.mViewPlainCanvas) {
								mPlainTool = new NormalDrawToolWrapper(
										MailDetailActivity.this,
										holder.mViewPlainCanvas,
										convertView
												.findViewById(R.id.normal_canvas_tools_root));
								holder.mViewPlainCanvas
										.setListView(mListView);

								mPlainTool.applyNormalDrawTools();

								mw.mPlainCanvas = holder.mViewPlainCanvas;
								mw.mPlainCanvasTool = mPlainTool;
							}
						}

					} else {
						holder.mImgTop
								.setImageResource(R.drawable.mail_wrapper_top);
						holder.mLayoutMid
								.setBackgroundResource(R.drawable.backrepeat_mail);
						holder.mImgBottom
								.setImageResource(R.drawable.mail_wrapper_bot);
						holder.mBtnMode.setImageResource(R.drawable.chat_btn_pen);
						holder.mEditContent.setVisibility(View.VISIBLE);
						holder.mLayoutPenWrapper.setVisibility(View.GONE);
						holder.mLayoutPlainCanvasWrapper.setVisibility(View.GONE);
					}

					// Pressing shows the highlighted image of the mode being switched to.
					// Releasing flips mIsNote, saves PEN or TEXT and rebinds. Example: in text
					// mode, a press shows chat_btn_pen_on, and a release saves PEN, so the rebind
					// shows the drawing area. Returning false lets the button's normal touch
					// handling continue.
					holder.mBtnMode.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							final ImageButton ib = (ImageButton) v;

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (!mw.mIsNote) {
									ib.setImageResource(R.drawable.chat_btn_pen_on);
								} else {
									ib.setImageResource(R.drawable.chat_btn_text_on);
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (!mw.mIsNote) {
									ib.setImageResource(R.drawable.chat_btn_pen);
									mw.mIsNote = true;

									JdHelper.setSharedPreference(
											MailDetailActivity.this,
											"MAIL_INPUT_MODE", "PEN");
								} else {
									ib.setImageResource(R.drawable.chat_btn_text);
									mw.mIsNote = false;

									JdHelper.setSharedPreference(
											MailDetailActivity.this,
											"MAIL_INPUT_MODE", "TEXT");
								}

								mMailDetailListAdapter.notifyDataSetChanged();
							}

							return false;
						}
					});
					// This row becomes the field used by setFocusToEdit and by the text send path
					// below.
					mEditText = holder.mEditContent;
					holder.mEditContent
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {

								@Override
								public void onFocusChange(View v,
										boolean hasFocus) {
									if (!hasFocus) {
										EditText et = (EditText) v;
										// Typed text is also copied into mInputTemp when the field
										// loses focus; the send handler takes the field's own text.
										mw.mInputTemp = et.getText()
												.toString();
									}
								}
							});
					mEditText.requestFocus();
					final RelativeLayout finalLayoutPen = holder.mLayoutPen;

					holder.mBtnSend.setVisibility(View.VISIBLE);
					holder.mProgSend.setVisibility(View.GONE);
					// Send handler. Both paths set mIsSending and rebind before sending, so the
					// send button is replaced by progress and a second tap cannot reach this
					// handler. The note path takes the bitmap from whichever canvas was set up for
					// this device.
					holder.mBtnSend.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							final ImageButton ib = (ImageButton) v;

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								ib.setImageResource(R.drawable.btn_mail_send_on);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								ib.setImageResource(R.drawable.btn_mail_send);

								if (mw.mIsNote) {

									mw.mIsSending = true;
									mMailDetailListAdapter
											.notifyDataSetChanged();

									Bitmap bit = null;

									if (mIsNoteSupported) {
										bit = mw.mSCanvas.getBitmap(false);
									} else {
										bit = mw.mPlainCanvas.getBitmap();
									}

									sendMailNote(bit, mw, finalLayoutPen);
								} else if (!mw.mIsNote) {

									// The constructor adds at most one input row, always last, so
									// mEditText is this row's field. An empty text shows a toast
									// and sends nothing.
									mw.mInputTemp = mEditText.getText().toString();
									if (mw.mInputTemp.compareTo("") == 0) {
										Toast.makeText(
                                                MailDetailActivity.this,
												JdHelper.getString(
                                                        MailDetailActivity.this,
														R.string.mail_err_text_empty),
												Toast.LENGTH_SHORT).show();
									} else {
										mw.mIsSending = true;
										mMailDetailListAdapter
												.notifyDataSetChanged();

										Message newMsg = new Message();
										newMsg.setMsg(mw.mInputTemp);
										newMsg.setMemberMsgId(mMemberMsgId);
										newMsg.setMemberId(mMyMemberObj.getId());
										newMsg.setType(Message.TYPE_TEXT);
										newMsg.setRegDate(Calendar.getInstance());

										sendMail(newMsg);
									}
								}
							}

							return false;
						}
					});
				} else {
					// [케이스 3] 전송 중인 경우
					holder.mBtnSend.setVisibility(View.GONE);
					holder.mProgSend.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}
}
