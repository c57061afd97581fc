/*
 * Runs one chat screen between the signed-in member and one partner. The screen binds to
 * SocketIOService, registers mCallback, and on each connect asks for the recent word list, which
 * onReceiveRecentChatList places after a country notice in ChatListAdapter. Outgoing text is added
 * to the adapter first and then emitted with its list index, so the res_msg reply can find that
 * row and mark it sent; pen drawings and picked images are uploaded on worker threads before their
 * words are emitted. Pushed words and exits arrive as local broadcasts on INTENT_GCM_TO_CHAT,
 * heard only between onResume and onPause and filtered by mChatId. The INPUT_MODE preference (TEXT
 * or PEN) decides which input bar and canvas are shown, and IS_BRIGHT picks the light or dark
 * colours used by the screen and every row.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sdraw.SDrawLibrary;
import com.samsung.spensdk.SCanvasView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnTouchListener itself, so the send, more and pen buttons of both input bars share
 * the one onTouch handler. That handler swaps each button's pressed image and acts only when the
 * finger lifts.
 */
public class ChatActivity extends Activity implements View.OnTouchListener
{
	/**
	 * Request code that onActionTransferImage passes to startActivityForResult; onActivityResult
	 * starts the upload only when the returned code matches it.
	 */
	public static final int PICK_FROM_ALBUM = 0;
	
	/**
	 * Chat shown by this screen, read from the chatId extra (0 when the extra is missing).
	 * Broadcast words for any other chat are ignored by comparing against it, and it is published
	 * as ACTIVE_CHAT_ID while the screen is resumed.
	 */
	private int mChatId;
	/**
	 * True for the light theme. It is set true when IS_BRIGHT is empty or "on" and false when it
	 * is "off"; any other stored value leaves the field at its default, false.
	 */
	private boolean mIsBright;

	/**
	 * Hears words pushed for the chat; the msgType extra picks between adding a word to the list
	 * and closing the screen.
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			// res_msg and res_ask_profile_img both carry a serialized word and are added to the
			// list in the same way.
			if (intent.getStringExtra("msgType").compareTo("res_msg") == 0
					|| intent.getStringExtra("msgType").compareTo("res_ask_profile_img") == 0)
			{
				// received chat message
				String wordObjExpr = intent.getStringExtra("wordObj");
				Word w = Word.getDeserialized(wordObjExpr);
				// Only words of this chat are shown. After adding one, the list jumps to the new
				// last row: for example, a fourth word makes getCount 4, so index 3 is selected.
				if (w.getChatId() == mChatId)
				{
					mChatListAdapter.addWord(w);
					mChatListAdapter.notifyDataSetChanged();
					mListView.setSelection(mChatListAdapter.getCount() - 1);
				}
			}
			else if (intent.getStringExtra("msgType").compareTo("res_chat_exit") == 0)
			{
				// received chat exit message
				String wordObjExpr = intent.getStringExtra("wordObj");
				Word w = Word.getDeserialized(wordObjExpr);
				// A partner exit for another chat is ignored; one for this chat shows a toast and
				// closes the screen.
				if (w.getChatId() == mChatId)
				{
					Toast.makeText(ChatActivity.this, JdHelper.getString(ChatActivity.this, R.string.chat_other_chat_exit), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};

	/**
	 * True when the screen was opened on a finished chat (the isPrevChat extra). The input box,
	 * the popup menu and the selection buttons are then hidden, and delete is the only menu action
	 * offered.
	 */
	private boolean mIsPrevChat;
	/**
	 * Set once an image has been picked. When the service reconnects after the picker returns,
	 * this keeps that one reconnect's loadPrevChatList from replacing the adapter. Otherwise the
	 * placeholder word added in onActivityResult would be dropped.
	 */
	private boolean mIsPauseLoading = false;
	/**
	 * Both members are deserialized from the memberExpr and otherMemberExpr extras in onCreate.
	 * Their serialized forms go into every request, and my member id decides which side of the
	 * list a word is drawn on.
	 */
	private Member mMyMemberObj = null;
	private Member mOtherMemberObj = null;

	/**
	 * Replaced by a new, empty adapter on each loadPrevChatList, so it stays null until the
	 * service first connects. The layout listener and invalidateInputMode check it for null
	 * because they can run before that.
	 */
	private ChatListAdapter mChatListAdapter = null;
	private RelativeLayout mLayoutCanvas = null;
	private RelativeLayout mLayoutRoot = null;
	private RelativeLayout mLayoutInputText = null;
	private RelativeLayout mLayoutInputPen = null;
	/**
	 * Send button of the text bar. It is disabled while the recent list loads and enabled again in
	 * onReceiveRecentChatList.
	 */
	private ImageButton mBtnSend = null;
	private ImageButton mBtnMore = null;
	private ImageButton mBtnPen = null;
	/**
	 * Spinner shown while a pen drawing is cropped and uploaded. Each success or failure callback
	 * of that chain hides it again.
	 */
	private ProgressBar mProgImgConvert = null;
	private ListView mListView = null;
	private LinearLayout mLayoutLoading = null;
	private RelativeLayout mLayoutChatBox = null;
	private EditText mEditChat = null;
	private DBHandler mDb = null;

	// view for normal(no-spen) device
	private NormalDrawView mViewNormalCanvas = null;
	private RelativeLayout mLayoutNormalDrawWrapper = null;
	/**
	 * Tool bar wrapper for the fallback drawing view, rebuilt on every switch into PEN mode on a
	 * model where SDrawLibrary.isSupportedModel returns false.
	 */
	private NormalDrawToolWrapper mNormalDrawToolWrapper = null;

	// SCanvas를 쓰는 경우
	private SCanvasView mSCanvas = null;
	/**
	 * The SCanvasView and its tool wrapper are created anew on every switch into PEN mode on a
	 * supported model. Switching to TEXT removes the canvas from mLayoutCanvas.
	 */
	private SCanvasToolWrapper mToolWrapper = null;

	private MenuItem mMenuProfile = null;
	private MenuItem mMenuExit = null;
	private MenuItem mMenuDelete = null;
	private MenuItem mMenuReport = null;

	/**
	 * Built anew on each showPopupMenu call.
	 */
	private PopupMenu mPopupMenu = null;

	/**
	 * Proxy of the bound service, set in onServiceConnected. Every request goes through
	 * requestEmit, which takes the request event, the reply event that mCallback dispatches on,
	 * and a JSON string of parameters.
	 */
	private ISocketIOService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			try
			{
				// asInterface wraps the raw binder in the AIDL interface, whether the service runs
				// locally or in another process.
				mService = ISocketIOService.Stub.asInterface(binder);

				// set callback
				mService.registerCallback(mCallback);
			}
			catch (Exception e)
			{
				// A failure here is only logged; the list load below still runs.
				Log.i("CHAT_ACTIVITY", "REMOTE_EXCEPTION");
			}

			// Each reconnect reloads the recent list into a fresh adapter, except the one that
			// follows an image pick.
			if (!mIsPauseLoading)
				loadPrevChatList(mChatId);
			mIsPauseLoading = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
		}
	};

	/**
	 * Receives the service's replies. The returnEvent named in each requestEmit call picks the
	 * handler; events without a branch, and every onFail, are ignored.
	 */
	private ISocketIOCallback mCallback = new ISocketIOCallback.Stub()
	{
		@Override
		public void onSuccess(String returnEvent, String jsonExpr) throws RemoteException
		{
			if (returnEvent.compareTo("res_recent_word_list") == 0)
			{
				onReceiveRecentChatList(jsonExpr);
			}
			else if (returnEvent.compareTo("res_msg") == 0)
			{
				onChatSendComplete(jsonExpr);
			}
			else if (returnEvent.compareTo("res_chat_exit") == 0)
			{
				onChatEnd(jsonExpr);
			}
			else if (returnEvent.compareTo("res_chat_delete") == 0)
			{
				onChatDelete(jsonExpr);
			}
			else if (returnEvent.compareTo("res_report_chat") == 0)
			{
				onReportSuccess(jsonExpr);
			}
		}

		@Override
		public void onFail(String cause) throws RemoteException
		{
		}

		// Report, delete and exit replies all close the screen. Only report and delete show a
		// toast first.
		private void onReportSuccess(String jsonExpr)
		{
			Toast.makeText(ChatActivity.this, JdHelper.getString(ChatActivity.this, R.string.chat_report_result), Toast.LENGTH_SHORT).show();
			finish();
		}

		private void onChatDelete(String jsonExpr)
		{
			Toast.makeText(ChatActivity.this, JdHelper.getString(ChatActivity.this, R.string.chat_delete_result), Toast.LENGTH_SHORT).show();
			finish();
		}

		private void onChatEnd(String jsonExpr)
		{
			finish();
		}

		// Finds the row by the listIndex that was sent with req_msg. For example, a word added at
		// index 5 comes back as listIndex 5, is marked sent and gets the server time, which hides
		// its sending spinner and shows its time label. This relies on the adapter not having been
		// replaced or shortened since the send.
		private void onChatSendComplete(String jsonExpr)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(jsonExpr);
				boolean isSuccess = jsonObj.getBoolean("success");

				if (isSuccess)
				{
					int targetIndex = jsonObj.getInt("listIndex");
					long serverTick = jsonObj.getLong("serverTick");

					Word w = mChatListAdapter.getWord(targetIndex);
					Calendar c = Calendar.getInstance();
					// serverTick is used as epoch milliseconds and turned into a Calendar for the
					// row's time label.
					c.setTimeInMillis(serverTick);

					w.setIsMyWordSent(true);
					w.setRegDate(c);

					mChatListAdapter.notifyDataSetChanged();
				}
				else
				{
					jsonObj.getInt("listIndex");
				}
			}
			catch (Exception e)
			{
				// Any JSON error, or an index outside the list, ends here with only a log line.
				Log.i("CHAT_ACTIVITY", "SENT SOCKETIO CALLBACK");
			}
		}

		// Builds the list shown after each load: first one NOTI row naming the partner's country,
		// then each word of wordList in the order the server sent them. Together they are appended
		// to the empty adapter made by loadPrevChatList, and the loading view is swapped back for
		// the list.
		private void onReceiveRecentChatList(String jsonExpr)
		{
			mBtnSend.setEnabled(true);
			mListView.setVisibility(View.VISIBLE);
			mLayoutLoading.setVisibility(View.GONE);

			ArrayList<Word> newWordList = new ArrayList<Word>();

			// locale notification message
			Locale locale = new Locale("", mOtherMemberObj.getCountryCode());
			// The notice is built as the gendered prefix, a space, the country name, then a suffix
			// string.
			String localeMsg = "";
			// GENDER_FEMALE selects the female wording; any other value selects the male one.
			if (mOtherMemberObj.getGender() == Member.GENDER_FEMALE)
			{
				localeMsg += JdHelper.getString(ChatActivity.this, R.string.chat_locale_msg_female);
			}
			else
			{
				localeMsg += JdHelper.getString(ChatActivity.this, R.string.chat_locale_msg_male);
			}
			localeMsg += " ";
			localeMsg += locale.getDisplayCountry();
			localeMsg += JdHelper.getString(ChatActivity.this, R.string.chat_locale_msg_postpix);

			Word localeWord = new Word();
			localeWord.setTargetMemberId(0);
			// A NOTI word is drawn by drawNoti as a notice row, not as a message bubble.
			localeWord.setType(Word.NOTI);
			localeWord.setMsg(localeMsg);
			newWordList.add(localeWord);

			try
			{
				JSONObject jsonObj = new JSONObject(jsonExpr);

				JSONArray jsonArr = jsonObj.getJSONArray("wordList");
				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject wObj = jsonArr.getJSONObject(i);

					Word w = Word.getDeserialized(wObj.toString());
					newWordList.add(w);
				}
			}
			catch (Exception e)
			{
				// A parse error keeps the words read before it, and the notice row is still added.
				Log.i("CHAT_ACTIVITY", "onSuccess() JSON EXCEPTION");
			}

			// addWords appends, so any rows the adapter already held stay ahead of the notice.
			mChatListAdapter.addWords(newWordList);
			mChatListAdapter.notifyDataSetChanged();
			mListView.setSelection(mChatListAdapter.getCount() - 1);
		}
	};

	/**
	 * Looks up the views and sets their touch handlers, fills in missing preferences, reads the
	 * chat and both members from the intent, applies the theme and title, then shows the stored
	 * input mode. The service is bound later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		mLayoutRoot = (RelativeLayout) findViewById(R.id.chat_layout_root);

		mBtnSend = (ImageButton) findViewById(R.id.chat_btn_send);
		mBtnSend.setOnTouchListener(this);

		mBtnMore = (ImageButton) findViewById(R.id.chat_btn_more);
		mBtnMore.setOnTouchListener(this);

		mBtnPen = (ImageButton) findViewById(R.id.chat_btn_pen);
		mBtnPen.setOnTouchListener(this);

		ImageButton m = (ImageButton) findViewById(R.id.chat_btn_send_pen);
		m.setOnTouchListener(this);

		m = (ImageButton) findViewById(R.id.chat_btn_more_pen);
		m.setOnTouchListener(this);

		m = (ImageButton) findViewById(R.id.chat_btn_pen_pen);
		m.setOnTouchListener(this);

		mListView = (ListView) findViewById(R.id.chat_list);
		mLayoutLoading = (LinearLayout) findViewById(R.id.chat_layout_loading);
		mLayoutChatBox = (RelativeLayout) findViewById(R.id.chat_layout_box);
		mEditChat = (EditText) findViewById(R.id.chat_edit);

		mLayoutCanvas = (RelativeLayout) findViewById(R.id.chat_layout_canvas);
		mLayoutInputText = (RelativeLayout) findViewById(R.id.chat_layout_input_text);
		mLayoutInputPen = (RelativeLayout) findViewById(R.id.chat_layout_input_pen);

		mProgImgConvert = (ProgressBar) findViewById(R.id.chat_prog_img_crop);

		mViewNormalCanvas = (NormalDrawView) findViewById(R.id.chat_view_normal_note);
		mViewNormalCanvas.setScrollView(null);
		mLayoutNormalDrawWrapper = (RelativeLayout) findViewById(R.id.chat_layout_normal_canvas_wrapper);

		// INPUT_MODE is empty on first run, so TEXT is stored before anything reads it;
		// invalidateInputMode and onTouch act only on TEXT or PEN.
		if (JdHelper.getSharedPreference(this, "INPUT_MODE").compareTo("") == 0)
		{
			JdHelper.setSharedPreference(this, "INPUT_MODE", "TEXT");
		}

		// Watches the list's measured height so that the last row stays in view whenever the list
		// becomes shorter than before, for example when the input area grows.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// Tallest height measured so far; it only ever grows.
			private int mMeasuredHeight = 0;

			@Override
			public void onGlobalLayout()
			{
				int measurePixel = mListView.getMeasuredHeight();

				// For example, heights of 800 and then 500 first record 800, and the 500 layout
				// then scrolls to the last row. An equal height does nothing.
				if (mMeasuredHeight < measurePixel)
				{
					mMeasuredHeight = measurePixel;
				}
				else if (mMeasuredHeight > measurePixel)
				{
					// The adapter exists only once the recent words have arrived.
					if (mChatListAdapter != null)
						mListView.setSelection(mChatListAdapter.getCount() - 1);
					// In PEN mode the listener removes itself after the first shrink, so later
					// shrinks no longer scroll the list.
					if (JdHelper.getSharedPreference(ChatActivity.this, "INPUT_MODE").compareTo("PEN") == 0)
					{
						mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});

		Intent intent = getIntent();
		mChatId = intent.getIntExtra("chatId", 0);
		mMyMemberObj = Member.getDeserialized(intent.getStringExtra("memberExpr"));
		// Both members are needed by almost every later method, so the intent is expected to carry
		// both serialized members.
		mOtherMemberObj = Member.getDeserialized(intent.getStringExtra("otherMemberExpr"));

		String isBright = JdHelper.getSharedPreference(this, "IS_BRIGHT");
		if (isBright.compareTo("") == 0) mIsBright = true;
		else if (isBright.compareTo("on") == 0) mIsBright = true;
		else if (isBright.compareTo("off") == 0) mIsBright = false;

		if (mIsBright)
		{
			// light theme
			mLayoutRoot.setBackgroundColor(Color.rgb(246, 246, 246));
		}
		else
		{
			// dark theme
			mLayoutRoot.setBackgroundColor(Color.rgb(68, 68, 68));
		}

		mIsPrevChat = intent.getBooleanExtra("isPrevChat", false);

		String title;
		// A finished chat gets no input box and a fixed title; a live chat's title depends on the
		// partner's gender.
		if (mIsPrevChat)
		{
			mLayoutChatBox.setVisibility(View.GONE);
			title = getResources().getString(R.string.menu_prev_chat);
		}
		else
		{
			mLayoutChatBox.setVisibility(View.VISIBLE);
			if (mOtherMemberObj.getGender() == Member.GENDER_FEMALE)
			{
				title = getResources().getString(R.string.menu_chat_title_female);
			}
			else
			{
				title = getResources().getString(R.string.menu_chat_title_male);
			}
		}
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Runs last, because it needs the views looked up above and the INPUT_MODE default set
		// earlier.
		invalidateInputMode();
	}

	/**
	 * Shows one of two sets: delete alone for a finished chat, or profile, exit and report for a
	 * live one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);

		mMenuProfile = menu.findItem(R.id.action_chat_profile);
		mMenuExit = menu.findItem(R.id.action_chat_exit);
		mMenuDelete = menu.findItem(R.id.action_chat_delete);
		mMenuReport = menu.findItem(R.id.action_chat_report);

		if (mIsPrevChat)
		{
			mMenuReport.setVisible(false);
			mMenuProfile.setVisible(false);
			mMenuExit.setVisible(false);
			mMenuDelete.setVisible(true);
		}
		else
		{
			mMenuReport.setVisible(true);
			mMenuProfile.setVisible(true);
			mMenuExit.setVisible(true);
			mMenuDelete.setVisible(false);
		}

		return true;
	}

	/**
	 * The hardware menu key opens the same popup as the more button, anchored to that button;
	 * every other key gets the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			showPopupMenu(mBtnMore);
			ret = true;
		}
		else
		{
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	/**
	 * Each button shows its pressed image on ACTION_DOWN and its normal image on ACTION_UP, and
	 * acts only on ACTION_UP. Returning false leaves the event to the button's own touch handling
	 * as well.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		if (v.getId() == R.id.chat_btn_send || v.getId() == R.id.chat_btn_send_pen)
		{
			ImageButton ib = (ImageButton) v;

			if (e.getAction() == MotionEvent.ACTION_DOWN)
			{
				ib.setImageResource(R.drawable.chat_btn_send_on);
			}
			else if (e.getAction() == MotionEvent.ACTION_UP)
			{
				ib.setImageResource(R.drawable.chat_btn_send);

				sendChat();
			}
		}
		else if (v.getId() == R.id.chat_btn_more || v.getId() == R.id.chat_btn_more_pen)
		{
			ImageButton ib = (ImageButton) v;
			if (e.getAction() == MotionEvent.ACTION_DOWN)
			{
				ib.setImageResource(R.drawable.chat_btn_more_on);
			}
			else if (e.getAction() == MotionEvent.ACTION_UP)
			{
				ib.setImageResource(R.drawable.chat_btn_more);

				showPopupMenu(v);
			}
		}
		else if (v.getId() == R.id.chat_btn_pen || v.getId() == R.id.chat_btn_pen_pen)
		{
			ImageButton ib = (ImageButton) v;
			if (e.getAction() == MotionEvent.ACTION_DOWN)
			{
				// The same toggle shows a pen icon in the text bar and a text icon in the pen bar,
				// because pressing it switches to the other mode.
				if (v.getId() == R.id.chat_btn_pen)
					ib.setImageResource(R.drawable.chat_btn_pen_on);
				else if (v.getId() == R.id.chat_btn_pen_pen)
					ib.setImageResource(R.drawable.chat_btn_text_on);
			}
			else if (e.getAction() == MotionEvent.ACTION_UP)
			{
				if (v.getId() == R.id.chat_btn_pen)
					ib.setImageResource(R.drawable.chat_btn_pen);
				else if (v.getId() == R.id.chat_btn_pen_pen)
					ib.setImageResource(R.drawable.chat_btn_text);

				// Flips TEXT to PEN or PEN to TEXT, saves the new value and redraws the input
				// area; any other stored value is left unchanged.
				String inputMode = JdHelper.getSharedPreference(this, "INPUT_MODE");
				if (inputMode.compareTo("TEXT") == 0)
				{
					JdHelper.setSharedPreference(this, "INPUT_MODE", "PEN");
				}
				else if (inputMode.compareTo("PEN") == 0)
				{
					JdHelper.setSharedPreference(this, "INPUT_MODE", "TEXT");
				}
				invalidateInputMode();
			}
		}

		return false;
	}

	/**
	 * Shows the input bar for the stored mode. In PEN mode it sizes the canvas and the pen bar to
	 * two fifths of the screen height and builds a new canvas with a new tool wrapper: the
	 * SCanvasView on supported models, the fallback view otherwise.
	 */
	private void invalidateInputMode()
	{
		String inputMode = JdHelper.getSharedPreference(this, "INPUT_MODE");
		if (inputMode.compareTo("TEXT") == 0)
		{
			// Removing the views drops the current SCanvasView; the next switch to PEN adds a new
			// one.
			mLayoutCanvas.removeAllViews();

			// set layout view
			// hide input_pen view and show input_text
			mLayoutInputPen.setVisibility(View.GONE);
			mLayoutInputText.setVisibility(View.VISIBLE);

			mBtnPen.setImageResource(R.drawable.chat_btn_pen);
		}
		else if (inputMode.compareTo("PEN") == 0)
		{
			mLayoutInputText.setVisibility(View.GONE);
			mLayoutInputPen.setVisibility(View.VISIBLE);

			// if SDraw library is supported
			if (SDrawLibrary.isSupportedModel())
			{
				mLayoutNormalDrawWrapper.setVisibility(View.GONE);
				mLayoutCanvas.setVisibility(View.VISIBLE);

				LinearLayout layoutSCanvasTools = (LinearLayout) findViewById(R.id.scanvas_tools_root);
				layoutSCanvasTools.setVisibility(View.VISIBLE);

				// set scanvas height to 40% of the screen
				Display display = getWindowManager().getDefaultDisplay();
				android.graphics.Point size = new android.graphics.Point();
				display.getSize(size);
				// Integer steps: a screen 1280 pixels high gives a segment of 256 and a
				// canvasHeight of 512. The division truncates first, so a height of 1284 also
				// gives 512.
				int segment = size.y / 5;
				int canvasHeight = segment * 2;

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutCanvas.getLayoutParams();
				lp.height = canvasHeight;
				mLayoutCanvas.setLayoutParams(lp);

				// set canvas layer height
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mLayoutInputPen.getLayoutParams();
				lp1.height = canvasHeight;
				mLayoutInputPen.setLayoutParams(lp1);

				// Keeps the last row visible once the canvas takes space; the adapter is still
				// null before the first load.
				if (mChatListAdapter != null)
				{
					mListView.setSelection(mChatListAdapter.getCount() - 1);
				}

				mSCanvas = new SCanvasView(this);
				mLayoutCanvas.addView(mSCanvas);

				mToolWrapper = new SCanvasToolWrapper(this, mSCanvas, findViewById(R.id.scanvas_tools_root));
				mToolWrapper.applySCanvasTools();

				// The toggle in the pen bar shows the text icon, since pressing it returns to
				// TEXT.
				ImageButton btnPenChange = (ImageButton) findViewById(R.id.chat_btn_pen_pen);
				btnPenChange.setImageResource(R.drawable.chat_btn_text);
			}
			else
			{
				mLayoutNormalDrawWrapper.setVisibility(View.VISIBLE);
				mLayoutCanvas.setVisibility(View.GONE);

				LinearLayout layoutSCanvasTools = (LinearLayout) findViewById(R.id.scanvas_tools_root);
				layoutSCanvasTools.setVisibility(View.GONE);

				// set canvas height to 40% of the screen
				Display display = getWindowManager().getDefaultDisplay();
				android.graphics.Point size = new android.graphics.Point();
				display.getSize(size);
				int segment = size.y / 5;
				// Same two-fifths height as on supported models, applied to the fallback view
				// instead of mLayoutCanvas.
				int canvasHeight = segment * 2;

				ViewGroup.LayoutParams lp = mViewNormalCanvas.getLayoutParams();
				lp.height = canvasHeight;
				mViewNormalCanvas.setLayoutParams(lp);

				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mLayoutInputPen.getLayoutParams();
				lp1.height = canvasHeight;
				mLayoutInputPen.setLayoutParams(lp1);

				// Built on each switch into PEN and bound to the fallback view and its own tool
				// root.
				mNormalDrawToolWrapper = new NormalDrawToolWrapper(this, mViewNormalCanvas, findViewById(R.id.normal_canvas_tools_root));
				mNormalDrawToolWrapper.applyNormalDrawTools();

				ImageButton btnPenChange = (ImageButton) findViewById(R.id.chat_btn_pen_pen);
				btnPenChange.setImageResource(R.drawable.chat_btn_text);
			}
		}
	}

	/**
	 * Does nothing for a finished chat. Otherwise it builds a new popup anchored at v, with
	 * report, image, profile and exit; every item click returns true.
	 */
	private void showPopupMenu(View v)
	{
		if (!mIsPrevChat)
		{
			mPopupMenu = new PopupMenu(this, v);
			mPopupMenu.getMenuInflater().inflate(R.menu.menu_chat_popup, mPopupMenu.getMenu());
			mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
					case R.id.action_chat_popup_report:
						onActionReport();
						break;

					case R.id.action_chat_popup_image:
						onActionTransferImage();
						break;

					case R.id.action_chat_popup_profile:
						onActionProfile();
						break;

					case R.id.action_chat_popup_exit:
						onActionFinish();
						break;

					}
					return true;
				}
			});
			mPopupMenu.show();
		}
	}

	/**
	 * Home closes the screen the same way back does. The result of the super call is returned in
	 * every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
		case android.R.id.home:
			finish();
			break;

		case R.id.action_chat_delete:
			onActionDelete();
			break;

		case R.id.action_chat_profile:
			onActionProfile();
			break;

		case R.id.action_chat_report:
			onActionReport();
			break;

		case R.id.action_chat_exit:
			onActionFinish();
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Asks for confirmation. OK hides the list behind the loading view and emits req_chat_delete,
	 * and the res_chat_delete reply shows a toast and closes the screen. Because the dialog is not
	 * cancelable, only its two buttons close it.
	 */
	public void onActionDelete()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				if (buttonId == AlertDialog.BUTTON_POSITIVE)
				{
					// hide list view
					mLayoutLoading.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);

					JSONObject param = new JSONObject();
					try
					{
						param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
						param.put("chatId", mChatId);

						mService.requestEmit("req_chat_delete", "res_chat_delete", param.toString());
					}
					catch (Exception e)
					{
						Log.i("CHAT_ACTIVITY", "onActionDelete() JSON EXCEPTION");
					}
				}
			}
		};
		dialog.setTitle(JdHelper.getString(this, R.string.chat_dialog_history_title));
		dialog.setMessage(JdHelper.getString(this, R.string.chat_dialog_history_text));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, JdHelper.getString(this, R.string.chat_dialog_history_cancel), listener);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, JdHelper.getString(this, R.string.chat_dialog_history_ok), listener);

		dialog.show();
	}

	/**
	 * Opens the system image picker; the chosen image comes back through onActivityResult with
	 * PICK_FROM_ALBUM.
	 */
	public void onActionTransferImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result adds an IMAGE_WAIT placeholder word before the upload. The row appears at once
		// with a spinner, and its index is known for listIndex. Its image id stays 0 until the
		// upload succeeds, and drawMyMsg starts no download while it is 0.
		if (resultCode == Activity.RESULT_OK)
		{
			// Set before the upload so that the reconnect after the picker leaves this placeholder
			// in place.
			mIsPauseLoading = true;
			
			Word w = new Word();
			w.setMemberId(mMyMemberObj.getId());
			w.setMsg("사진");
			w.setChatId(mChatId);
			w.setType(Word.IMAGE_WAIT);
			w.setIsMyWordSent(false);
			
			final Word finalWord = w;
			
			// addWord returns the new row's index, for example 7 when 7 rows were already shown.
			// It is sent as listIndex so that the res_msg reply marks this row as sent.
			final int lastIndex = mChatListAdapter.addWord(w);
			mChatListAdapter.notifyDataSetChanged();
			mListView.setSelection(mChatListAdapter.getCount() - 1);

			if (requestCode == PICK_FROM_ALBUM)
			{
				Uri imageUri = data.getData();
				// The picker returns a content URI, which is turned into a file path for the
				// upload thread.
				final String filePath = JdHelper.getRealPathFromURI(this, imageUri);
				final ImageUploadThread iut = new ImageUploadThread(filePath, lastIndex,
						new ImageUploadThread.ImageUploadResultListener()
						{
							
							@Override
							public void onSuccess(int imageId, int idx, String imageFileName)
							{
								// With the image id set, the next redraw of the placeholder starts
								// its thumbnail download. The word, now carrying the id, is then
								// serialized and emitted.
								finalWord.setImageId(imageId);
								mChatListAdapter.notifyDataSetChanged();
								
								JSONObject param = new JSONObject();
								try
								{
									param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
									param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
									param.put("wordObj", new JSONObject(finalWord.getSerialized()));
									param.put("listIndex", lastIndex);
									
									mService.requestEmit("req_msg", "res_msg", param.toString());
								}
								catch (Exception e)
								{
								}
							}
							
							@Override
							public void onFail(String cause)
							{
								// The placeholder row goes, and the user is told.
								mChatListAdapter.mList.remove(finalWord);
								mChatListAdapter.notifyDataSetChanged();
								Toast.makeText(ChatActivity.this, "사진 전송에 실패했습니다.", Toast.LENGTH_SHORT).show();
							}
						});
				iut.start();
			}
		}
	}

	/**
	 * OK emits req_report_chat with both members and the chat id; the reply shows a toast and
	 * closes the screen. Cancel only dismisses.
	 */
	public void onActionReport()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				if (buttonId == AlertDialog.BUTTON_POSITIVE)
				{
					JSONObject param = new JSONObject();
					try
					{
						param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
						param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
						param.put("chatId", mChatId);
						
						mService.requestEmit("req_report_chat", "res_report_chat", param.toString());
					}
					catch (Exception e)
					{
						
					}
				}
			}
		};
		dialog.setTitle(getResources().getString(R.string.chat_dialog_report_title));
		dialog.setMessage(getResources().getString(R.string.dialog_report));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.chat_dialog_report_cancel), listener);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.chat_dialog_report_ok), listener);

		dialog.show();
	}

	/**
	 * OK asks the partner for their profile picture through sendProfileImageRequest; cancel does
	 * nothing.
	 */
	private void onActionProfile()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				if (buttonId == AlertDialog.BUTTON_POSITIVE)
				{
					sendProfileImageRequest();
				}
			}
		};
		dialog.setTitle(getResources().getText(R.string.chat_dialog_profile_title));
		dialog.setMessage(getResources().getText(R.string.chat_dialog_profile_text));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.chat_dialog_profile_cancel), listener);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.chat_dialog_profile_ok), listener);

		dialog.show();
	}

	/**
	 * OK closes the screen and then emits req_chat_exit. finish only schedules the close, so the
	 * emit still runs within the same click. Its res_chat_exit reply calls finish again.
	 */
	private void onActionFinish()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				if (buttonId == AlertDialog.BUTTON_POSITIVE)
				{
					finish();

					JSONObject jsonObj = new JSONObject();
					try
					{
						jsonObj.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
						jsonObj.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
						jsonObj.put("chatId", mChatId);

						mService.requestEmit("req_chat_exit", "res_chat_exit", jsonObj.toString());
					}
					catch (Exception e)
					{
						Log.i("CHAT_ACTIVITY", "JSON_EXCEPTION");
					}
				}
			}
		};
		dialog.setTitle(getResources().getString(R.string.chat_dialog_exit_title));
		dialog.setMessage(getResources().getString(R.string.chat_dialog_exit_text));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.chat_dialog_exit_cancel), listener);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.chat_dialog_exit_ok), listener);

		dialog.show();
	}

	/**
	 * Back only closes the screen and sends no exit request, unlike the exit action.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Marks this chat as active for the rest of the app (the activity-state flag and
	 * ACTIVE_CHAT_ID), starts hearing pushed words, clears this chat's stored words and the push
	 * notification, then starts and binds the service. The connection that follows reloads the
	 * list.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		mDb = new DBHandler(this);

		JdHelper.setActivityState(this, R.layout.activity_chat, true);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBr, new IntentFilter("INTENT_GCM_TO_CHAT"));
		JdHelper.setSharedPreference(this, "ACTIVE_CHAT_ID", Integer.toString(mChatId));

		Log.i("CHAT_ACTIVITY", "CHAT_ID onResume() : " + Integer.toString(mChatId));

		// Stored words of this chat are deleted, because the list is rebuilt from the server on
		// every connect.
		mDb.deleteWordsByChatId(mChatId);

		// 푸쉬 메시지 알림 해제
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);

		// service connection related
		Intent serviceIntent = new Intent(this, SocketIOService.class);
		// startService keeps the service alive after unbinding; bindService leads to
		// onServiceConnected.
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Undoes onResume: it clears the active markers, stops the receiver, deletes this chat's
	 * stored words again, unregisters the callback and unbinds. Each resume therefore binds and
	 * loads afresh.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		mDb = new DBHandler(this);

		JdHelper.setActivityState(this, R.layout.activity_chat, false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBr);
		JdHelper.setSharedPreference(this, "ACTIVE_CHAT_ID", "");

		Log.i("CHAT_ACTIVITY", "CHAT_ID onPause() : " + Integer.toString(mChatId));

		mDb.deleteWordsByChatId(mChatId);

		// service connection related
		try
		{
			// Errors while unregistering are ignored, so that unbindService still runs.
			mService.unregisterCallback(mCallback);
		}
		catch (Exception e)
		{

		}
		unbindService(mServiceConnection);
	}

	/**
	 * Removes the SELECTION row with this word id from the list, then tells the server whether the
	 * request was accepted, with both members and the chat id.
	 */
	private void sendProfileImgResult(boolean isAccept, int wordId)
	{
		// delete from adapter
		mChatListAdapter.deleteRow(wordId);
		mChatListAdapter.notifyDataSetChanged();
		
		// notify result to server
		JSONObject param = new JSONObject();
		try
		{
			param.put("chatId", mChatId);
			param.put("wordId", wordId);
			param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
			param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
			param.put("isAccept", isAccept);

			mService.requestEmit("req_profile_img", "res_profile_img", param.toString());
		}
		catch (Exception e)
		{
			Log.i("CHAT_ACTIVITY", "::sendProfileImgResule() JSON EXCEPTION");
		}
	}

	/**
	 * Emits req_ask_profile_img with the chat and both members. No row is added to the list here.
	 */
	private void sendProfileImageRequest()
	{
		JSONObject param = new JSONObject();
		try
		{
			param.put("chatId", mChatId);
			param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
			param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));

			mService.requestEmit("req_ask_profile_img", "res_profile_img", param.toString());
		}
		catch (Exception e)
		{
			Log.i("CHAT_ACTIVITY", "::sendChat() JSON EXCEPTION!");
		}
	}

	/**
	 * Sends the current input. In PEN mode the drawing is cropped and uploaded first. Only then is
	 * it added to the list as a NOTE word, with its image id already set. In TEXT mode
	 * the word is added first and marked sent when res_msg returns.
	 */
	private void sendChat()
	{
		// Any mode value other than PEN or TEXT sends nothing.
		String type = JdHelper.getSharedPreference(this, "INPUT_MODE");
		if (type.compareTo("PEN") == 0)
		{
			// 이미지로 컨버트
			mProgImgConvert.setVisibility(View.VISIBLE);

			// 펜 보내기 버튼 비활성화
			((ImageButton) findViewById(R.id.chat_btn_send_pen)).setEnabled(false);
			// Send is disabled until the upload ends, when the canvas is cleared, so the same
			// drawing is not sent twice.
			Bitmap bit = null;
			// Takes the bitmap from whichever canvas invalidateInputMode set up, chosen by the
			// same model check.
			if (SDrawLibrary.isSupportedModel())
			{
				bit = mSCanvas.getBitmap(false);
			}
			else
			{
				bit = mViewNormalCanvas.getBitmap();
			}
			// The crop runs on its own thread and its result is uploaded with index 0. The NOTE
			// word is built only after the upload returns the image id.
			ImageCropThread ict = new ImageCropThread(bit, new ImageCropThread.ResultListener()
			{
				@Override
				public void onSuccess(Bitmap bit)
				{
					ImageUploadThread iut = new ImageUploadThread(bit, 0, new ImageUploadThread.ImageUploadResultListener()
					{
						@Override
						public void onSuccess(int imageId, int idx, String imageFileName)
						{
							((ImageButton) findViewById(R.id.chat_btn_send_pen)).setEnabled(true);
							// 캔버스 리셋
							mProgImgConvert.setVisibility(View.GONE);
							// Clears the SCanvasView if one has been created, otherwise the
							// fallback view.
							if (mSCanvas != null)
								mSCanvas.clearAll(true);
							else if (mViewNormalCanvas != null)
								mViewNormalCanvas.clearAll();
							
							Word w = new Word();
							w.setMemberId(mMyMemberObj.getId());
							w.setMsg("노트");
							w.setChatId(mChatId);
							w.setType(Word.NOTE);
							w.setImageId(imageId);
							w.setIsMyWordSent(false);
							// A null date hides the time label until res_msg sets the server time.
							w.setRegDate(null);
							
							final int lastIndex = mChatListAdapter.addWord(w);
							mChatListAdapter.notifyDataSetChanged();
							// The selection is posted, so it runs later on the UI queue, after the
							// list has taken the new count.
							mListView.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									mListView.setSelection(mChatListAdapter.getCount() - 1);									
								}
							});

							// 메시지 전송
							JSONObject param = new JSONObject();
							try
							{
								param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
								param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
								param.put("wordObj", new JSONObject(w.getSerialized()));
								param.put("listIndex", lastIndex);
								
								mService.requestEmit("req_msg", "res_msg", param.toString());
							}
							catch (Exception e)
							{
							}
						}

						@Override
						public void onFail(String cause)
						{
							((ImageButton) findViewById(R.id.chat_btn_send_pen)).setEnabled(true);
							mProgImgConvert.setVisibility(View.GONE);
							String msg = "노트 전송에 실패했습니다.";
							Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
					iut.start();
				}

				@Override
				public void onFail(String cause)
				{
					((ImageButton) findViewById(R.id.chat_btn_send_pen)).setEnabled(true);

					// 이미지 컨버팅 실패
					mProgImgConvert.setVisibility(View.GONE);
					String msg = "노트 전송에 실패했습니다.";
					// These two causes have their own messages; any other gets the plain failure.
					if (cause.compareTo("ERR_NO_PIC") == 0)
					{
						msg = getResources().getString(R.string.chat_err_spen_no_content);
					}
					else if (cause.compareTo("ERR_SMALL_PIC") == 0)
					{
						msg = getResources().getString(R.string.chat_err_spen_small_content);
					}
					Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
			ict.start();
		}
		else if (type.compareTo("TEXT") == 0)
		{
			// An empty field shows a toast and sends nothing; text made only of spaces is still
			// sent.
			String chat = mEditChat.getText().toString();
			if (chat.compareTo("") == 0)
			{
				Toast.makeText(this, getResources().getString(R.string.chat_err_msg_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				mEditChat.setText("");
			}

			Word w = new Word();
			w.setMemberId(mMyMemberObj.getId());
			w.setChatId(mChatId);
			w.setMsg(chat);
			w.setType(Word.MSG);
			w.setRegDate(null);
			w.setIsMyWordSent(false);

			// Index of the new row, for example 12 when 12 rows were already shown. It comes back
			// in res_msg as listIndex.
			final int wordIndex = mChatListAdapter.addWord(w);
			mChatListAdapter.notifyDataSetChanged();
			mListView.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					mListView.setSelection(mChatListAdapter.getCount() - 1);
				}
			});
			
			JSONObject param = new JSONObject();
			try
			{
				param.put("wordObj", new JSONObject(w.getSerialized()));
				param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
				param.put("otherMemberObj", new JSONObject(mOtherMemberObj.getSerialized()));
				param.put("listIndex", wordIndex);

				mService.requestEmit("req_msg", "res_msg", param.toString());
			}
			catch (Exception e)
			{
				Log.i("CHAT_ACTIVITY", "::sendChat() JSON EXCEPTION!");
			}
		}
	}

	/**
	 * Hides the list and disables send. It gives the list a new, empty adapter, which drops all
	 * earlier rows, then asks for the recent words. onReceiveRecentChatList fills the adapter and
	 * restores the views.
	 */
	private void loadPrevChatList(final int chatId)
	{
		// show loading
		mListView.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mBtnSend.setEnabled(false);

		ArrayList<Word> wordList = new ArrayList<Word>();
		mChatListAdapter = new ChatListAdapter(wordList);
		mListView.setAdapter(mChatListAdapter);

		JSONObject param = new JSONObject();
		try
		{
			param.put("memberObj", new JSONObject(mMyMemberObj.getSerialized()));
			param.put("chatId", mChatId);
			param.put("maxWordId", 0);

			mService.requestEmit("req_recent_word_list", "res_recent_word_list", param.toString());
		}
		catch (Exception e)
		{
			Log.i("CHAT_ACTIVITY", "JSON EXCEPTION");
		}
	}

	/**
	 * Holds the chat rows in one ArrayList whose positions match the listIndex values sent to the
	 * server. Rows are appended, and are removed only by deleteRow and by a failed image upload.
	 */
	class ChatListAdapter extends BaseAdapter
	{
		/**
		 * The list passed in by loadPrevChatList. ChatActivity also removes from it directly when
		 * an image upload fails.
		 */
		private ArrayList<Word> mList = null;

		/**
		 * Opens the full picture for a tapped image. The tag is the word that getView set.
		 */
		private View.OnClickListener mImgClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap on an image whose tag getView hasn't set yet is logged and does nothing.
				if (v.getTag() == null)
				{
					Log.i("CHAT_ACTIVITY", "TAG NULL!");
					return;
				}
				Word w = (Word) v.getTag();

				String url = "";
				// Notes open nothing. Uploaded images open the full-size image, not
				// the thumbnail. Profile words open the large profile picture of whichever
				// member sent them.
				if (w.getType() == Word.NOTE)
				{
					// 노트는 상세 화면을 열지 않음
					return;
				}
				else if (w.getType() == Word.IMAGE_WAIT)
				{
					url = "http://chat-images.example/get_image.php?imgid=" + Integer.toString(w.getImageId()) + "&thumb=0";
				}
				else if (w.getType() == Word.PROFILE_WAIT)
				{
					// Picks the Facebook id of whichever member sent the profile word; for an id
					// matching neither member, no id is added.
					String fbId = "";
					if (w.getMemberId() == mMyMemberObj.getId())
						fbId = mMyMemberObj.getFacebookId();
					else if (w.getMemberId() == mOtherMemberObj.getId())
						fbId = mOtherMemberObj.getFacebookId();

					url = "http://graph.facebook.com/" + fbId + "/picture?width=2000&height=2000";
				}
				
				Intent intent = new Intent(ChatActivity.this, ImageDetailActivity.class);
				intent.putExtra("imgAddr", url);
				startActivity(intent);
			}
		};

		public ChatListAdapter(ArrayList<Word> chatList)
		{
			mList = chatList;
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so rows are found by position or by the word's own id.
			return 0;
		}

		/**
		 * Appends the word and returns its index, which is the count minus one; the first row gets
		 * 0.
		 */
		public int addWord(Word w)
		{
			mList.add(w);
			return mList.size() - 1;
		}

		/**
		 * Linear search for the first row with this word id; it returns -1 when no row matches.
		 */
		public int getIdxByWordId(int wordId)
		{
			int ret = -1;
			for (int i = 0; i < mList.size(); i++)
			{
				if (mList.get(i).getId() == wordId)
				{
					ret = i;
					break;
				}
			}
			return ret;
		}

		/**
		 * Index of the last row, or 0 for an empty list, so a list with one row and an empty list
		 * both give 0.
		 */
		public int getLastidx()
		{
			int ret = 0;
			if (mList.size() > 0)
			{
				ret = mList.size() - 1;
			}
			return ret;
		}

		/**
		 * Removes the first row with this word id, found by getIdxByWordId.
		 */
		public void deleteRow(int wordId)
		{
			int index = getIdxByWordId(wordId);
			mList.remove(index);
		}

		public Word getWord(int position)
		{
			return mList.get(position);
		}

		/**
		 * Returns the first row with this word id, or null when no row has it.
		 */
		public Word getWordById(int id)
		{
			Word ret = null;

			for (int i = 0; i < mList.size(); i++)
			{
				if (mList.get(i).getId() == id)
				{
					ret = mList.get(i);
					break;
				}
			}

			return ret;
		}

		/**
		 * Appends the whole list at the end, keeping its order.
		 */
		public void addWords(ArrayList<Word> wordList)
		{
			mList.addAll(mList.size(), wordList);
		}

		/**
		 * Reuses a row view and its ViewHolder when one is given, hides all four sections, then
		 * lets one draw method show the section for this word.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A newly inflated row looks up every child once and keeps them in a ViewHolder,
			// stored as the view's tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_row, parent, false);

				holder = new ViewHolder();

				holder.mLayoutRoot = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_root);
				holder.mLayoutMyMsg = (RelativeLayout) convertView.findViewById(R.id.chat_row_layout_mymsg);
				holder.mTxtMyMsg = (TextView) convertView.findViewById(R.id.chat_row_txt_my_msg);
				holder.mImgMy = (ImageView) convertView.findViewById(R.id.chat_row_img_my);
				holder.mProgMy = (ProgressBar) convertView.findViewById(R.id.chat_row_prog_my_loading);
				holder.mProgMySent = (ProgressBar) convertView.findViewById(R.id.chat_row_prog_my_sent);
				holder.mImgArrowMy = (ImageView) convertView.findViewById(R.id.chat_row_img_my_arrow);
				holder.mLayoutWrapperMy = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_my_content_wrapper);
				holder.mImgMyProfile = (ImageView) convertView.findViewById(R.id.chat_row_img_my_profile);

				holder.mLayoutNoti = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_noti);
				holder.mTxtNoti = (TextView) convertView.findViewById(R.id.chat_row_txt_noti);

				holder.mLayoutOtherMsg = (RelativeLayout) convertView.findViewById(R.id.chat_row_layout_othermsg);
				holder.mTxtOtherMsg = (TextView) convertView.findViewById(R.id.chat_row_txt_other_msg);
				holder.mImgOther = (ImageView) convertView.findViewById(R.id.chat_row_img_other);
				holder.mProgOther = (ProgressBar) convertView.findViewById(R.id.chat_row_prog_other_loading);
				holder.mImgArrowOther = (ImageView) convertView.findViewById(R.id.chat_row_img_other_arrow);
				holder.mLayoutWrapperOther = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_other_content_wrapper);
				holder.mImgOtherProfile = (ImageView) convertView.findViewById(R.id.chat_row_img_other_profile);

				holder.mLayoutSelection = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_select);
				holder.mBtnAllow = (ImageButton) convertView.findViewById(R.id.chat_row_btn_allow);
				holder.mBtnDeny = (ImageButton) convertView.findViewById(R.id.chat_row_btn_deny);
				holder.mLayoutSelectionInner = (LinearLayout) convertView.findViewById(R.id.chat_row_layout_select_inner);
				holder.mTxtSelectionMsg = (TextView) convertView.findViewById(R.id.chat_row_txt_select_msg);

				holder.mTxtMyMsgReceiveTime = (TextView) convertView.findViewById(R.id.chat_row_txt_my_receive_time);
				holder.mTxtOtherMsgReceiveTime = (TextView) convertView.findViewById(R.id.chat_row_txt_other_receive_time);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (mIsBright)
			{
				holder.mLayoutRoot.setBackgroundColor(Color.rgb(246, 246, 246));
			}
			else
			{
				holder.mLayoutRoot.setBackgroundColor(Color.rgb(68, 68, 68));
			}

			// A recycled view keeps the previous row's visibility, so all four sections are hidden
			// before drawing.
			holder.mLayoutMyMsg.setVisibility(View.GONE);
			holder.mLayoutNoti.setVisibility(View.GONE);
			holder.mLayoutOtherMsg.setVisibility(View.GONE);
			holder.mLayoutSelection.setVisibility(View.GONE);
			
			Word w = mList.get(position);
			// NOTI and SELECTION words are drawn by type alone. Any other type is drawn as mine or the
			// partner's by member id.
			if (w.getType() == Word.NOTI)
			{
				// notification message
				drawNoti(holder, w);
			}
			else if (w.getType() == Word.SELECTION)
			{
				// selection message
				drawSelection(holder, w);
			}
			else if (w.getMemberId() == mMyMemberObj.getId())
			{
				// my message
				drawMyMsg(holder, w);
			}
			else if (w.getMemberId() != mMyMemberObj.getId())
			{
				// other's message
				drawOtherMsg(holder, w);
			}

			// Both images get the word itself (a word sent from here has no id yet), so
			// mImgClickListener finds it whichever side is visible.
			holder.mImgMy.setTag(w);
			holder.mImgOther.setTag(w);

			holder.mImgMy.setOnClickListener(mImgClickListener);
			holder.mImgOther.setOnClickListener(mImgClickListener);

			return convertView;
		}

		/**
		 * Shows the notice text after JdHelper.translateServerMessage, on a light or dark bubble
		 * that follows the theme.
		 */
		private void drawNoti(ViewHolder holder, Word w)
		{
			holder.mLayoutNoti.setVisibility(View.VISIBLE);
			String translated = JdHelper.translateServerMessage(ChatActivity.this, w.getMsg());
			holder.mTxtNoti.setText(translated);

			if (mIsBright)
			{
				holder.mTxtNoti.setBackgroundResource(R.drawable.chat_noti_msg_01);
			}
			else
			{
				holder.mTxtNoti.setBackgroundResource(R.drawable.chat_noti_msg_02);
			}
		}

		/**
		 * Shows allow and deny buttons for a SELECTION word. Each acts on ACTION_UP by calling
		 * sendProfileImgResult with the word id captured here, which removes this row. For a
		 * finished chat the section is hidden again at the end.
		 */
		private void drawSelection(ViewHolder holder, Word w)
		{
			holder.mLayoutSelection.setVisibility(View.VISIBLE);
			final int wordId = w.getId();

			if (mIsBright)
			{
				holder.mLayoutSelectionInner.setBackgroundResource(R.drawable.chat_bg_function);
				holder.mTxtSelectionMsg.setBackgroundResource(R.drawable.chat_noti_msg_01);
			}
			else
			{
				holder.mLayoutSelectionInner.setBackgroundResource(R.drawable.chat_bg_function_dark);
				holder.mTxtSelectionMsg.setBackgroundResource(R.drawable.chat_noti_msg_02);
			}

			// A new listener is set each time the row is drawn, so a recycled row's buttons always
			// act on the word now shown.
			View.OnTouchListener listener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent e)
				{
					if (v.getId() == R.id.chat_row_btn_allow)
					{
						ImageButton imgButton = (ImageButton) v;
						if (e.getAction() == MotionEvent.ACTION_DOWN)
						{
							imgButton.setImageResource(R.drawable.btn_chat_allow_on);
						}
						else if (e.getAction() == MotionEvent.ACTION_UP)
						{
							imgButton.setImageResource(R.drawable.btn_chat_allow);

							// accept the profile image request
							sendProfileImgResult(true, wordId);
						}
					}
					else if (v.getId() == R.id.chat_row_btn_deny)
					{
						ImageButton imgButton = (ImageButton) v;
						if (e.getAction() == MotionEvent.ACTION_DOWN)
						{
							imgButton.setImageResource(R.drawable.btn_chat_deny_on);
						}
						else if (e.getAction() == MotionEvent.ACTION_UP)
						{
							imgButton.setImageResource(R.drawable.btn_chat_deny);

							sendProfileImgResult(false, wordId);
						}
					}
					return false;
				}
			};

			holder.mBtnAllow.setOnTouchListener(listener);
			holder.mBtnDeny.setOnTouchListener(listener);

			if (mIsPrevChat)
			{
				holder.mLayoutSelection.setVisibility(View.GONE);
			}
		}

		/**
		 * Draws my text, profile, uploaded image and note words. When a row is
		 * drawn without a bitmap, a download starts and caches the bitmap on the word. The list is
		 * then redrawn, and scrolled only if this word is the last row.
		 */
		private void drawMyMsg(ViewHolder holder, Word w)
		{
			holder.mLayoutMyMsg.setVisibility(View.VISIBLE);

			// The image, the spinner and the text all start hidden; only the branch for the word's
			// type shows one of them.
			holder.mImgMy.setVisibility(View.GONE);
			holder.mProgMy.setVisibility(View.GONE);
			holder.mTxtMyMsg.setVisibility(View.GONE);

			// set time info
			Calendar receiveTime = w.getRegDate();
			if (receiveTime != null)
			{
				holder.mTxtMyMsgReceiveTime.setVisibility(View.VISIBLE);
				holder.mTxtMyMsgReceiveTime.setText(JdHelper.getTimeExpr(ChatActivity.this, receiveTime.getTimeInMillis()));

				if (mIsBright)
					holder.mTxtMyMsgReceiveTime.setTextColor(Color.rgb(102, 102, 102));
				else
					holder.mTxtMyMsgReceiveTime.setTextColor(Color.rgb(246, 246, 246));
			}
			else
			{
				holder.mTxtMyMsgReceiveTime.setVisibility(View.GONE);
			}

			// My bubble, arrow and thumbnail follow my own gender; any value other than
			// GENDER_FEMALE gets the male set.
			if (mMyMemberObj.getGender() == Member.GENDER_FEMALE)
			{
				holder.mImgArrowMy.setImageResource(R.drawable.chat_arrow_right_female);
				holder.mLayoutWrapperMy.setBackgroundResource(R.drawable.chat_msg_female);
				holder.mImgMyProfile.setImageResource(R.drawable.chat_thum_female);
			}
			else
			{
				holder.mImgArrowMy.setImageResource(R.drawable.chat_arrow_right_male);
				holder.mLayoutWrapperMy.setBackgroundResource(R.drawable.chat_msg_male);
				holder.mImgMyProfile.setImageResource(R.drawable.chat_thum_male);
			}

			// The small sending spinner stays until the word is marked sent, for example by the
			// res_msg reply.
			if (w.isMyWordSent())
			{
				holder.mProgMySent.setVisibility(View.GONE);
			}
			else
			{
				holder.mProgMySent.setVisibility(View.VISIBLE);
			}
			// plain text type
			if (w.getType() == Word.MSG)
			{
				holder.mTxtMyMsg.setVisibility(View.VISIBLE);
				holder.mTxtMyMsg.setText(w.getMsg());
			}
			// profile type
			else if (w.getType() == Word.PROFILE_WAIT)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setVisibility(View.GONE);

					final Word finalWord = w;
					final ImageView finalImageView = holder.mImgMy;
					// For profile words, the message text is used as the address of the picture to
					// download.
					ImageDownloadThread idt = new ImageDownloadThread(w.getMsg(), 0, new ImageDownloadThread.DownloadResultListener()
					{
						@Override
						public void onDownloadSuccess(int idx, Bitmap bitmap)
						{
							finalWord.setBitmap(bitmap);
							finalImageView.setTag(finalWord);
							mChatListAdapter.notifyDataSetChanged();

							// Scrolls only when this word is the last row, so that downloads for
							// older rows don't pull the list down.
							if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
							{
								mListView.post(new Runnable()
								{
									@Override
									public void run()
									{
										mListView.setSelection(mChatListAdapter.getCount() - 1);
									}
								});
							}
						}
					});
					idt.start();
				}
				else
				{
					holder.mProgMy.setVisibility(View.GONE);
					holder.mImgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setImageBitmap(w.getBitmap());
				}
			}
			// uploaded image type
			else if (w.getType() == Word.IMAGE_WAIT)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setVisibility(View.GONE);

					if (w.getImageId() != 0)
					{
						final Word finalWord = w;
						final ImageView finalImageView = holder.mImgMy;
						// Uploaded image rows show the thumbnail; tapping one opens the full
						// image.
						String url = "http://chat-images.example/get_image.php?imgid=" + Integer.toString(w.getImageId()) + "&thumb=1";
						ImageDownloadThread idt = new ImageDownloadThread(url, 0, new ImageDownloadThread.DownloadResultListener()
						{
							@Override
							public void onDownloadSuccess(int idx, Bitmap bitmap)
							{
								finalWord.setBitmap(bitmap);
								finalImageView.setTag(finalWord);
								mChatListAdapter.notifyDataSetChanged();
								if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
								{
									mListView.setSelection(mChatListAdapter.getCount() - 1);
								}
							}
						});
						idt.start();
					}
				}
				else
				{
					holder.mProgMy.setVisibility(View.GONE);
					holder.mImgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setImageBitmap(w.getBitmap());
				}
			}
			// note type
			else if (w.getType() == Word.NOTE)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setVisibility(View.GONE);

					if (w.getImageId() != 0)
					{
						final Word finalWord = w;
						final ImageView finalImageView = holder.mImgMy;
						String url = "http://chat-images.example/get_image.php?imgid=" + Integer.toString(w.getImageId()) + "&thumb=0";
						// Zeroing the id before the download means that redraws during the
						// download start no second one; the row keeps its spinner until the bitmap
						// arrives. Notes load the full image (thumb=0), not the thumbnail.
						w.setImageId(0);
						ImageDownloadThread idt = new ImageDownloadThread(url, 0, new ImageDownloadThread.DownloadResultListener()
						{
							@Override
							public void onDownloadSuccess(int idx, Bitmap bitmap)
							{
								finalWord.setBitmap(bitmap);
								finalImageView.setTag(finalWord);
								mChatListAdapter.notifyDataSetChanged();
								if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
								{
									mListView.setSelection(mChatListAdapter.getCount() - 1);
								}
							}
						});
						idt.start();
					}
				}
				else
				{
					holder.mProgMy.setVisibility(View.GONE);
					holder.mImgMy.setVisibility(View.VISIBLE);
					holder.mImgMy.setImageBitmap(w.getBitmap());
				}
			}
		}

		/**
		 * Draws the partner's words the same way drawMyMsg draws mine. The bubble, arrow and
		 * thumbnail follow the partner's gender, and there is no sending spinner.
		 */
		private void drawOtherMsg(ViewHolder holder, Word w)
		{
			holder.mLayoutOtherMsg.setVisibility(View.VISIBLE);

			holder.mImgOther.setVisibility(View.GONE);
			holder.mProgOther.setVisibility(View.GONE);
			holder.mTxtOtherMsg.setVisibility(View.GONE);

			// set time info
			Calendar receiveTime = w.getRegDate();
			if (receiveTime != null)
			{
				holder.mTxtOtherMsgReceiveTime.setVisibility(View.VISIBLE);
				holder.mTxtOtherMsgReceiveTime.setText(JdHelper.getTimeExpr(ChatActivity.this, receiveTime.getTimeInMillis()));

				if (mIsBright)
					holder.mTxtOtherMsgReceiveTime.setTextColor(Color.rgb(102, 102, 102));
				else
					holder.mTxtOtherMsgReceiveTime.setTextColor(Color.rgb(246, 246, 246));
			}
			else
			{
				holder.mTxtOtherMsgReceiveTime.setVisibility(View.GONE);
			}

			if (mOtherMemberObj.getGender() == Member.GENDER_FEMALE)
			{
				holder.mImgArrowOther.setImageResource(R.drawable.chat_arrow_left_female);
				holder.mLayoutWrapperOther.setBackgroundResource(R.drawable.chat_msg_female);
				holder.mImgOtherProfile.setImageResource(R.drawable.chat_thum_female);
			}
			else
			{
				holder.mImgArrowOther.setImageResource(R.drawable.chat_arrow_left_male);
				holder.mLayoutWrapperOther.setBackgroundResource(R.drawable.chat_msg_male);
				holder.mImgOtherProfile.setImageResource(R.drawable.chat_thum_male);
			}

			// normal msg type
			if (w.getType() == Word.MSG)
			{
				holder.mTxtOtherMsg.setVisibility(View.VISIBLE);
				holder.mTxtOtherMsg.setText(w.getMsg());
			}
			// profile type
			else if (w.getType() == Word.PROFILE_WAIT)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setVisibility(View.GONE);

					final Word finalWord = w;
					final ImageView finalImageView = holder.mImgOther;
					ImageDownloadThread idt = new ImageDownloadThread(w.getMsg(), 0, new ImageDownloadThread.DownloadResultListener()
					{
						@Override
						public void onDownloadSuccess(int idx, Bitmap bitmap)
						{
							finalWord.setBitmap(bitmap);
							finalImageView.setTag(finalWord);
							mChatListAdapter.notifyDataSetChanged();
							
							if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
							{
								mListView.setSelection(mChatListAdapter.getCount() - 1);
							}
						}
					});
					idt.start();
				}
				else
				{
					holder.mProgOther.setVisibility(View.GONE);
					holder.mImgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setImageBitmap(w.getBitmap());
				}
			}
			// uploaded image type
			else if (w.getType() == Word.IMAGE_WAIT)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setVisibility(View.GONE);

					if (w.getImageId() != 0)
					{
						final Word finalWord = w;
						final ImageView finalImageView = holder.mImgOther;
						String url = "http://chat-images.example/get_image.php?imgid=" + Integer.toString(w.getImageId()) + "&thumb=1";
						ImageDownloadThread idt = new ImageDownloadThread(url, 0, new ImageDownloadThread.DownloadResultListener()
						{
							@Override
							public void onDownloadSuccess(int idx, Bitmap bitmap)
							{
								finalWord.setBitmap(bitmap);
								finalImageView.setTag(finalWord);
								mChatListAdapter.notifyDataSetChanged();
								if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
								{
									mListView.setSelection(mChatListAdapter.getCount() - 1);
								}
								
							}
						});
						idt.start();
					}
				}
				else
				{
					holder.mProgOther.setVisibility(View.GONE);
					holder.mImgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setImageBitmap(w.getBitmap());
				}
			}
			// note type
			else if (w.getType() == Word.NOTE)
			{
				// get loaded path
				if (w.getBitmap() == null)
				{
					holder.mProgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setVisibility(View.GONE);

					if (w.getImageId() != 0)
					{
						final Word finalWord = w;
						final ImageView finalImageView = holder.mImgOther;
						String url = "http://chat-images.example/get_image.php?imgid=" + Integer.toString(w.getImageId()) + "&thumb=0";
						// Same id reset as for my notes, so each note starts one download until
						// its bitmap arrives.
						w.setImageId(0);
						ImageDownloadThread idt = new ImageDownloadThread(url, 0, new ImageDownloadThread.DownloadResultListener()
						{
							@Override
							public void onDownloadSuccess(int idx, Bitmap bitmap)
							{
								finalWord.setBitmap(bitmap);
								finalImageView.setTag(finalWord);
								mChatListAdapter.notifyDataSetChanged();
								if (mChatListAdapter.getIdxByWordId(finalWord.getId()) == mChatListAdapter.getCount() - 1)
								{
									mListView.setSelection(mChatListAdapter.getCount() - 1);
								}
							}
						});
						idt.start();
					}
				}
				else
				{
					holder.mProgOther.setVisibility(View.GONE);
					holder.mImgOther.setVisibility(View.VISIBLE);
					holder.mImgOther.setImageBitmap(w.getBitmap());
				}
			}
		}
	}

	/**
	 * Child views of one chat_row, looked up once per inflated row and reused through the view
	 * tag. The fields fall into four sections: my message, notice, partner message and selection.
	 */
	class ViewHolder
	{
		public LinearLayout mLayoutRoot;

		public RelativeLayout mLayoutMyMsg;
		public TextView mTxtMyMsg;
		public ImageView mImgMy;
		public ProgressBar mProgMy;
		public ProgressBar mProgMySent;
		public ImageView mImgArrowMy;
		public LinearLayout mLayoutWrapperMy;
		public ImageView mImgMyProfile;
		public TextView mTxtMyMsgReceiveTime;

		public LinearLayout mLayoutNoti;
		public TextView mTxtNoti;

		public RelativeLayout mLayoutOtherMsg;
		public TextView mTxtOtherMsg;
		public ImageView mImgOther;
		public ProgressBar mProgOther;
		public ImageView mImgArrowOther;
		public LinearLayout mLayoutWrapperOther;
		public ImageView mImgOtherProfile;
		public TextView mTxtOtherMsgReceiveTime;

		public LinearLayout mLayoutSelection;
		public ImageButton mBtnAllow;
		public ImageButton mBtnDeny;
		public LinearLayout mLayoutSelectionInner;
		public TextView mTxtSelectionMsg;
	}
}
