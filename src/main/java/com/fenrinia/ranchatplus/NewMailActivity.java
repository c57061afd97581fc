/*
 * Screen for composing a new mail as typed text or a drawing and sending it through the bound
 * SocketIOService. The input mode is kept in the shared preference NEW_MAIL_INPUT_MODE ("TEXT" or
 * "PEN"): onCreate defaults it to TEXT, the mode button flips it, and invalidateInputMode shows
 * the matching editor. onResume starts and binds the service, whose connection registers
 * mCallback. sendMail emits req_new_msg_send with the member, match type and message, and the
 * res_new_msg_send reply comes back in mCallback, which restores the send button and closes the
 * screen on success. A drawing first passes through ImageCropThread and ImageUploadThread, so the
 * message carries only the uploaded image id.
 */
package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sdraw.SDrawLibrary;
import com.samsung.spensdk.SCanvasView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;

public class NewMailActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Receives results for any emitted event; only res_new_msg_send is handled, and other events
	 * and failures are ignored.
	 */
	private ISocketIOCallback mCallback = new ISocketIOCallback.Stub() {
		
		@Override
		public void onSuccess(String returnEvent, String jsonExpr) throws RemoteException {
			if (returnEvent.compareTo("res_new_msg_send") == 0)
				onNewMailResultArrival(jsonExpr);
		}
		
		@Override
		public void onFail(String cause) throws RemoteException {
		}
		
		// The send button is restored before parsing, so the user can retry after any outcome,
		// including malformed JSON. On success false, the server cause code is translated and
		// shown and the screen stays open; on success it shows a confirmation and finishes.
		private void onNewMailResultArrival(String jsonExpr) {
			
			mProgSend.setVisibility(View.GONE);
			mBtnSend.setVisibility(View.VISIBLE);
			
			try {
				
				JSONObject jsonObj = new JSONObject(jsonExpr);
				
				if(!jsonObj.getBoolean("success")) {
					
					String causeCode = jsonObj.getString("cause");
					Toast.makeText(NewMailActivity.this, JdHelper.translateServerMessage(NewMailActivity.this, causeCode), Toast.LENGTH_SHORT).show();
				} else {
					if (jsonObj.getBoolean("success")) {
						Toast.makeText(NewMailActivity.this, JdHelper.getString(NewMailActivity.this, R.string.mail_result_success), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				
			} catch (Exception e) {
				Log.i("NEW_MAIL_ACTIVITY", "JSON EXCEPTION");
			}
		}
	};
	
	/**
	 * mService is only assigned here, once the bindService call in onResume connects, and the
	 * callback can only be registered after that.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mService = ISocketIOService.Stub.asInterface(binder);
			
			try {
				mService.registerCallback(mCallback);
			} catch (Exception e) {
			}
		
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	private ISocketIOService mService = null;
	
	private Member mMyMemberObj = null;
	
	private ImageButton mBtnMode = null;
	private ImageButton mBtnSend = null;
	private EditText mEditMsg = null;
	private RelativeLayout mLayoutPen = null;
	private RelativeLayout mLayoutPenWrapper = null;
	private RelativeLayout mLayoutNormalDrawWrapper = null;
	private ScrollView mScrollView = null;
	private LinearLayout mSwitchMatchType = null;
	private TextView mTxtSwitchState = null;
	private ProgressBar mProgSend = null;
	
	private SCanvasView mSCanvas = null;
	private SCanvasToolWrapper mToolWrapper = null;
	
	private NormalDrawView mViewNormalDraw = null;
	private NormalDrawToolWrapper mNormalToolWrapper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_mail);
		
		mBtnMode = (ImageButton)findViewById(R.id.new_mail_btn_mode);
		mBtnMode.setOnTouchListener(this);
		
		mBtnSend = (ImageButton)findViewById(R.id.new_mail_btn_send);
		mBtnSend.setOnTouchListener(this);
		mEditMsg = (EditText)findViewById(R.id.new_mail_edit_msg);
		
		mSwitchMatchType = (LinearLayout)findViewById(R.id.new_mail_layout_switch);
		mSwitchMatchType.setOnClickListener(this);
		// The tag holds the matchType value that sendMail parses as an integer: "1" initially,
		// toggled to "0" and back by onClick.
		mSwitchMatchType.setTag("1");
		mTxtSwitchState = (TextView)findViewById(R.id.new_mail_txt_match_type);
		
		mProgSend = (ProgressBar)findViewById(R.id.new_mail_prog_send);
		
		mLayoutPen = (RelativeLayout)findViewById(R.id.new_mail_layout_scanvas);
		mLayoutPenWrapper = (RelativeLayout)findViewById(R.id.new_mail_layout_note);
		mScrollView = (ScrollView)findViewById(R.id.new_mail_scrollview);
		
		// NORMAL DRAW PART.
		mLayoutNormalDrawWrapper = (RelativeLayout)findViewById(R.id.new_mail_layout_normal_draw);
		mViewNormalDraw = (NormalDrawView)findViewById(R.id.new_mail_view_normal_note);
		mViewNormalDraw.setScrollView(mScrollView);
		
		ActionBar actionBar = getActionBar();
		
		actionBar.setTitle(JdHelper.getString(this, R.string.mail_new_title));
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The caller passes the member JSON under memberExpr; sendMail serializes this object into
		// every request.
		mMyMemberObj = Member.getDeserialized( getIntent().getStringExtra("memberExpr") );
		
		// FIRST: Get last input mode on SharedPreference.
		String inputMode = JdHelper.getSharedPreference(this, "NEW_MAIL_INPUT_MODE");
		
		// An empty stored value is replaced with TEXT before the editor is chosen, so
		// invalidateInputMode always finds a saved mode here.
		if (inputMode.compareTo("") == 0) {
			JdHelper.setSharedPreference(this, "NEW_MAIL_INPUT_MODE", "TEXT");
		}
		
		invalidateInputMode();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starting the service as well as binding it keeps it running after onPause unbinds.
		Intent serviceIntent = new Intent(this, SocketIOService.class);
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The try also covers onPause running before the service connected, while mService is
		// still null.
		try {
			mService.unregisterCallback(mCallback);
		} catch (Exception e) {
		}
		unbindService(mServiceConnection);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
	
		ImageButton ib;
		
		if (v.getId() == R.id.new_mail_btn_send) {
			
			ib = (ImageButton)v;
			
			// The image swap gives pressed feedback, and the mail is sent on release.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setImageResource(R.drawable.btn_send_mail_large_on);
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				ib.setImageResource(R.drawable.btn_send_mail_large);
				sendMail();
			}
		}
		
		if (v.getId() == R.id.new_mail_btn_mode) {
			
			ib = (ImageButton)v;
			
			String inputMode = JdHelper.getSharedPreference(this, "NEW_MAIL_INPUT_MODE");
			
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (inputMode.compareTo("TEXT") == 0)
					ib.setImageResource(R.drawable.chat_btn_pen_on);
				if (inputMode.compareTo("PEN") == 0)
					ib.setImageResource(R.drawable.chat_btn_text_on);
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				String targetExpr = "";
				
				// Both checks test the mode read before the change, so only one branch runs for
				// TEXT or PEN. Any other stored value saves the empty string, which onCreate
				// resets to TEXT next time.
				if (inputMode.compareTo("TEXT") == 0) {
					ib.setImageResource(R.drawable.chat_btn_pen);
					targetExpr = "PEN";
				}
				
				if (inputMode.compareTo("PEN") == 0) {
					ib.setImageResource(R.drawable.chat_btn_text);
					targetExpr = "TEXT";
				}
				
				JdHelper.setSharedPreference(this, "NEW_MAIL_INPUT_MODE", targetExpr);
				invalidateInputMode();
			}
		}
		
		// Returning false leaves the event unconsumed, so the view's normal handling continues.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.new_mail_layout_switch) {
			
			LinearLayout ll = (LinearLayout)v;
			
			// A tag of "1" switches to "0" with the same-gender label, and "0" switches back to
			// "1" with the cross-gender label. Only the tag is sent as matchType; gravity and
			// background are just the visual state.
			if (ll.getTag().toString().compareTo("1") == 0) {
				ll.setGravity(Gravity.RIGHT);
				ll.setBackgroundResource(R.drawable.menu_switch_off);
				
				mTxtSwitchState.setText(JdHelper.getString(this, R.string.mail_new_gender_same));
				ll.setTag("0");
			} else if (ll.getTag().toString().compareTo("0") == 0) {
				ll.setGravity(Gravity.LEFT);
				ll.setBackgroundResource(R.drawable.menu_switch_on);
				
				mTxtSwitchState.setText(JdHelper.getString(this, R.string.mail_new_gender_cross));
				ll.setTag("1");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()) {
			// The home button closes the screen; the superclass result is returned either way.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Shows the editor for the stored mode, and a value that is neither TEXT nor PEN changes
	 * nothing. In PEN mode, SDrawLibrary.isSupportedModel chooses between the SCanvasView editor
	 * and the NormalDrawView fallback.
	 */
	private void invalidateInputMode() {
		String inputMode = JdHelper.getSharedPreference(this, "NEW_MAIL_INPUT_MODE");
		
		if (inputMode.compareTo("TEXT") == 0) {
			mLayoutPenWrapper.setVisibility(View.GONE);
			mLayoutNormalDrawWrapper.setVisibility(View.GONE);
			mEditMsg.setVisibility(View.VISIBLE);
			mBtnMode.setImageResource(R.drawable.chat_btn_pen);
		} else if (inputMode.compareTo("PEN") == 0) {
			mEditMsg.setVisibility(View.GONE);
			mBtnMode.setImageResource(R.drawable.chat_btn_text);
			
			if (SDrawLibrary.isSupportedModel()) {
				mLayoutPenWrapper.setVisibility(View.VISIBLE);
				
				// Set up the pen canvas once
				if (mSCanvas == null) {
					mSCanvas = new SCanvasView(this);
					// Clearing the container first leaves the new canvas as its only child.
					mLayoutPen.removeAllViews();
					mLayoutPen.addView(mSCanvas);
					
					mToolWrapper = new SCanvasToolWrapper(this, mSCanvas, findViewById(R.id.scanvas_tools_root));
					mToolWrapper.applySCanvasTools();
				}
				
				mLayoutPen.requestFocus();
			} else {
				
				mLayoutNormalDrawWrapper.setVisibility(View.VISIBLE);
				// Unlike the pen canvas, a new tool wrapper is built each time PEN mode is shown
				// on this path.
				mNormalToolWrapper = new NormalDrawToolWrapper(this, mViewNormalDraw, findViewById(R.id.normal_canvas_tools_root));
				mNormalToolWrapper.applyNormalDrawTools();
				
				mViewNormalDraw.requestFocus();
			}
		}
	}
	
	private void sendMail() {
		// The progress bar replaces the send button at the start. Every failure path below swaps
		// them back, and after a successful emit they stay swapped until onNewMailResultArrival
		// runs.
		String inputMode = JdHelper.getSharedPreference(this, "NEW_MAIL_INPUT_MODE");
		
		mProgSend.setVisibility(View.VISIBLE);
		mBtnSend.setVisibility(View.GONE);
		
		if (inputMode.compareTo("TEXT") == 0) {
			
			String content = mEditMsg.getText().toString();
			
			// Only an exactly empty string is rejected; whitespace-only text is still sent.
			if (content.compareTo("") == 0) {
				Toast.makeText(this, JdHelper.getString(this, R.string.mail_err_text_empty), Toast.LENGTH_SHORT).show();
				
				mProgSend.setVisibility(View.GONE);
				mBtnSend.setVisibility(View.VISIBLE);
				
			} else {
				
				Message message = new Message();
				message.setType(Message.TYPE_TEXT);
				message.setMsg(content);
				message.setRegDate(Calendar.getInstance());
				message.setMemberId(mMyMemberObj.getId());
				message.setImgId(0);
				
				JSONObject param = new JSONObject();
				
				try {
					
					param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
					// matchType is the switch tag as an integer, 1 or 0.
					param.put("matchType", Integer.parseInt(mSwitchMatchType.getTag().toString()));
					param.put("msgObj", new JSONObject(message.getSerialized()));
					
					// The reply is expected under res_new_msg_send, the event name mCallback
					// checks for.
					mService.requestEmit("req_new_msg_send", "res_new_msg_send", param.toString());
				} catch (Exception e) {
					Log.i("NEW_MAIL_ACTIVITY", "sendMail() JSON EXCEPTION!");
					mProgSend.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.VISIBLE);
				}
				
			}
			
		} else if (inputMode.compareTo("PEN") == 0) {
			
			Bitmap bitmap;
			
			// Uses the same check as invalidateInputMode, because mSCanvas is only created on
			// supported models.
			if (SDrawLibrary.isSupportedModel()) {
				bitmap = mSCanvas.getBitmap(false);
			} else {
				bitmap = mViewNormalDraw.getBitmap();
				
				// This also writes the drawing as a PNG to ranchatplus/test.png in the app's private
				// cache, replacing the previous file each time. Write failures are only logged.
				String root = getCacheDir().toString();
				File myDir = new File(root + "/ranchatplus");
				myDir.mkdirs();
				
				File file = new File(myDir, "test.png");
				if (file.exists())
					file.delete();
				
				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Cropping runs first, and only the cropped bitmap is uploaded. On upload success, the
			// note message references the returned image id instead of carrying pixels.
			new ImageCropThread(bitmap, new ImageCropThread.ResultListener() {

				@Override
				public void onSuccess(Bitmap croppedBitmap) {
					
					new ImageUploadThread(croppedBitmap, 0, new ImageUploadThread.ImageUploadResultListener() {
						
						@Override
						public void onSuccess(int imageId, int idx, String imageFileName) {
							
							Message newMsg = new Message();
							newMsg.setType(Message.TYPE_NOTE);
							// The msg text is the fixed word NOTE; the drawing itself is reached
							// through img_id.
							newMsg.setMsg("NOTE");
							newMsg.setRegDate(Calendar.getInstance());
							newMsg.setImgId(imageId);
							
							JSONObject param = new JSONObject();
							
							try {
								
								param.put("myMemberObj", new JSONObject(mMyMemberObj.getSerialized()));
								param.put("matchType", Integer.parseInt(mSwitchMatchType.getTag().toString()));
								param.put("msgObj", new JSONObject(newMsg.getSerialized()));
								
								mService.requestEmit("req_new_msg_send", "res_new_msg_send", param.toString());
								
							} catch (Exception e) {
								Log.i("NEW_MAIL_ACTIVITY", "sendMail() JSON EXCEPTION!");
								mProgSend.setVisibility(View.GONE);
								mBtnSend.setVisibility(View.VISIBLE);
							}
						}
						
						@Override
						public void onFail(String cause) {
							Toast.makeText(NewMailActivity.this, JdHelper.getString(NewMailActivity.this, R.string.mail_err_transfer_error), Toast.LENGTH_SHORT).show();
							
							mProgSend.setVisibility(View.GONE);
							mBtnSend.setVisibility(View.VISIBLE);
						}
					}).start();
				}
				
				@Override
				public void onFail(String cause) {
					mProgSend.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.VISIBLE);
					
					String msg = "";
					
					// ERR_NO_PIC and ERR_SMALL_PIC get their own messages; other causes are logged
					// and get the plain send failure.
					if (cause.compareTo("ERR_NO_PIC") == 0)
						msg = getResources().getString(R.string.chat_err_spen_no_content);
					else if (cause.compareTo("ERR_SMALL_PIC") == 0)
						msg = getResources().getString(R.string.chat_err_spen_small_content);
					else {
						Log.i("NEW_MAIL_ACTIVITY", cause);
						msg = getResources().getString(R.string.mail_err_transfer_error);
					}
					
					Toast.makeText(NewMailActivity.this, msg, Toast.LENGTH_SHORT).show();
					// Focus goes back to the pen layout after a crop failure, whatever its cause.
					mLayoutPen.requestFocus();
				}
			}).start();
			
		}
	}
}
