/*
 * Runs the sign-in screen, either restoring a saved login or walking the user through a new one.
 * On start it may use the record stored under "LOGIN_EXPR" for a fast login, after an optional
 * password dialog. Otherwise it waits for the button, shows a privacy agreement once, gets a GCM
 * registration id, runs Facebook authorization and hands the result to a LoginThread. Both paths
 * store the member JSON the server returns under "LOGIN_EXPR", start the next activity and finish.
 * The receiver in mBr is registered only while GCM registration is pending, and is released either
 * in doLogin's callback or in onDestroy.
 */
package com.fenrinia.ranchatplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnTouchListener {
	private Facebook mFacebook = null;
	private ImageButton mBtnLogin = null;
	private ProgressBar mProgLoading = null;
	private TextView mTxtState = null;
	/**
	 * Receiver for the local "INTENT_GCM_REGISTERED" broadcast; it is non-null only between
	 * registration in getGcmId and its removal.
	 */
	private BroadcastReceiver mBr = null;

	/**
	 * Callback that receives the registration id, either at once when the device is already
	 * registered or later when the broadcast arrives.
	 */
	private interface GcmRegListener {
		public abstract void onSuccess(String regId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mBtnLogin = (ImageButton) findViewById(R.id.login_btn_login);
		mProgLoading = (ProgressBar) findViewById(R.id.login_prog);
		mTxtState = (TextView) findViewById(R.id.login_txt_info);

		mBtnLogin.setOnTouchListener(this);

		// Check For Fast Login

		String password = JdHelper.getSharedPreference(this, "PASSWORD");

		// An empty "PASSWORD" preference means there is no password lock, so fast login starts at
		// once if a saved login record exists; with no record the screen just waits for the
		// button.
		if (password.compareTo("") == 0) {

			String loginExpr = JdHelper.getSharedPreference(this, "LOGIN_EXPR");
			if (loginExpr.compareTo("") != 0) {
				doFastLogin(loginExpr);
			}

		} else {

			// With a stored password, the saved record is read and fast login started only from
			// the dialog's success callback; choosing exit closes the activity.
			PasswordInputDialog dlg = new PasswordInputDialog(this, password, new PasswordInputDialog.PasswordInputListener() {

				@Override
				public void onSuccess(String password) {

					String loginExpr = JdHelper.getSharedPreference(LoginActivity.this, "LOGIN_EXPR");
					if (loginExpr.compareTo("") != 0) {
						doFastLogin(loginExpr);
					}

				}

				@Override
				public void onSelectExit() {

					LoginActivity.this.finish();

				}

			});

			dlg.show();

		}

	}

	@Override
	public void onDestroy() {

		// The fast-login path never clears mBr, so a receiver registered there is released only
		// here.
		if (mBr != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBr);
		}

		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returning false at the end leaves the event unconsumed, so the button's normal touch
		// handling still runs.
		if (v.getId() == R.id.login_btn_login) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// The pressed image is shown on ACTION_DOWN and restored on ACTION_UP, and login
				// starts only on ACTION_UP.
				mBtnLogin.setImageResource(R.drawable.login_btn_facebook_on);
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				mBtnLogin.setImageResource(R.drawable.login_btn_facebook);

				// Check For is Aggred.
				if (JdHelper.getSharedPreference(this, "IS_AGREED").compareTo("") == 0) {
					// An empty "IS_AGREED" means the agreement has not been accepted; the dialog
					// calls doLogin itself once the user allows it.
					showPrivaryAgreement();
				} else {
					doLogin();
				}
			}

		}

		return false;
	}

	private void getGcmId(final GcmRegListener listener) {
		if (GCMRegistrar.isRegistered(this) == false) {
			// The listener runs only when a local "INTENT_GCM_REGISTERED" broadcast arrives, and
			// the id is then read back from GCMRegistrar.
			mBr = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (intent.getAction().compareTo("INTENT_GCM_REGISTERED") == 0) {
						String regId = GCMRegistrar.getRegistrationId(LoginActivity.this);
						listener.onSuccess(regId);
					}
				}
			};

			// The receiver is registered before registration is requested, so the completion
			// broadcast cannot arrive before anyone is listening for it.
			LocalBroadcastManager.getInstance(this).registerReceiver(mBr, new IntentFilter("INTENT_GCM_REGISTERED"));

			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			// Already registered: the listener is called synchronously on this thread with the
			// stored id, and no receiver is created.
			String regId = GCMRegistrar.getRegistrationId(this);
			listener.onSuccess(regId);
		}

	}

	/**
	 * Signs in again from a saved member record. Only "fb_id" is taken from loginExpr; it is sent
	 * with the GCM id, the country and the version string to a FastLoginThread, and the UI stays
	 * disabled until that thread reports back.
	 */
	private void doFastLogin(final String loginExpr) {
		mBtnLogin.setEnabled(false);
		mProgLoading.setVisibility(View.VISIBLE);
		mTxtState.setText(JdHelper.getString(this, R.string.login_process_fast));

		// Only the country code is sent, for example "US" for an en_US locale.
		final String locale = getResources().getConfiguration().locale.getCountry();
		Log.i("LOGIN_ACTIVITY", locale);

		// If the saved record fails to parse or has no "fb_id", fbId stays empty and the fast
		// login still goes ahead with that value.
		String fbId = "";
		try {

			JSONObject jsonObj = new JSONObject(loginExpr);
			fbId = jsonObj.getString("fb_id");

		} catch (Exception ex) {

			Log.i("LOGIN_ACTIVITY", "JSON PARSE EXCEPTION on FastLogin()");

		}

		final String finalFbId = fbId;
		getGcmId(new GcmRegListener() {
			@Override
			public void onSuccess(String regId) {
				// The version string is the two string resources joined with no separator.
				String versionExpr = JdHelper.getString(LoginActivity.this, R.string.global_version) + JdHelper.getString(LoginActivity.this, R.string.detail_version);
				new FastLoginThread(finalFbId, regId, locale, versionExpr, new FastLoginThread.FastLoginResultListener() {
					@Override
					public void onSuccess(String memberJsonExpr, String extraMsg) {

						// The stored record is replaced by the member JSON the server returned, so
						// the next fast login uses fresh data.
						JdHelper.setSharedPreference(LoginActivity.this, "LOGIN_EXPR", memberJsonExpr);

						Intent prevIntent = LoginActivity.this.getIntent();
						Intent nowIntent = null;

						String action = prevIntent.getAction();
						// A launch from a notification carries an action starting with
						// "INTENT_GCM_TO_". The same intent, extras included, is redirected to the
						// matching screen, and both chat actions lead to ChatListActivity.
						if (action != null && action.startsWith("INTENT_GCM_TO_")) {
							Class targetClass = null;

							if (action.compareTo("INTENT_GCM_TO_MAIL_DETAIL") == 0) {
								targetClass = MailActivity.class;
							} else if (action.compareTo("INTENT_GCM_TO_CHAT_LIST") == 0) {
								targetClass = ChatListActivity.class;
							} else if (action.compareTo("INTENT_GCM_TO_CHAT") == 0) {
								targetClass = ChatListActivity.class;
							} else if (action.compareTo("INTENT_GCM_TO_MAIN") == 0) {
								targetClass = MainActivity.class;
							}

							nowIntent = prevIntent;
							nowIntent.setClass(LoginActivity.this, targetClass);
						} else {

							// On an ordinary launch the incoming intent is reused, relabeled
							// "ACTION_FAST_LOGIN" and given the member JSON, then sent to
							// MainActivity.
							nowIntent = prevIntent;
							nowIntent.setAction("ACTION_FAST_LOGIN");
							nowIntent.putExtra("memberExpr", memberJsonExpr);

							nowIntent.setClass(LoginActivity.this, MainActivity.class);
						}

						startActivity(nowIntent);
						LoginActivity.this.finish();

					}

					@Override
					public void onFail(String cause, boolean isExit) {

						// On failure the button is usable again, and a non-cancelable dialog shows
						// the cause; its OK button closes the activity only when the server marked
						// the failure as fatal.
						mBtnLogin.setEnabled(true);
						mProgLoading.setVisibility(View.GONE);
						mTxtState.setText(JdHelper.getString(LoginActivity.this, R.string.login_fail_retry));

						final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
						final boolean finalIsExit = isExit;

						// Click Lisetner
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
									if (finalIsExit) {
										LoginActivity.this.finish();
									}
									break;
								}
							}
						};

						// Dialog Message Set
						dialog.setTitle(JdHelper.getString(LoginActivity.this, R.string.login_dialog_fail_title));
						dialog.setMessage(cause);
						dialog.setCancelable(false);
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, JdHelper.getString(LoginActivity.this, R.string.login_dialog_fail_ok), listener);
						dialog.show();

					}
				}).start();
			}
		});

	}

	/**
	 * Runs a full login in three stages: GCM registration, Facebook authorization, then the server
	 * call in LoginThread. Each stage updates the status text, and each failure branch re-enables
	 * and shows the button and hides the spinner.
	 */
	private void doLogin() {
		mBtnLogin.setEnabled(false);
		mProgLoading.setVisibility(View.VISIBLE);
		mTxtState.setText(getResources().getString(R.string.login_progress_gcm));

		final String locale = getResources().getConfiguration().locale.getCountry();

		getGcmId(new GcmRegListener() {
			@Override
			public void onSuccess(String regId) {
				// The receiver is no longer needed once the id is known; setting mBr to null keeps
				// onDestroy from unregistering it a second time.
				if (mBr != null) {
					LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(mBr);
					mBr = null;
				}

				mTxtState.setText(getResources().getString(R.string.login_progress_fb));
				final String fRegId = regId;

				AuthorizeListener listener = new AuthorizeListener() {
					@Override
					public void onCancel() {
						mBtnLogin.setVisibility(View.VISIBLE);
						mBtnLogin.setEnabled(true);
						mProgLoading.setVisibility(View.GONE);
						mTxtState.setText(JdHelper.getString(LoginActivity.this, R.string.login_fail_cancel));
					}

					@Override
					public void onComplete(Bundle bundle) {

						mTxtState.setText(getResources().getString(R.string.login_progress_rc));
						// The token, and its expiry as a decimal string, are saved before the
						// server call, so they are stored even if that call fails.
						JdHelper.setSharedPreference(LoginActivity.this, "ACCESS_TOKEN", mFacebook.getAccessToken());
						JdHelper.setSharedPreference(LoginActivity.this, "ACCESS_EXPIRE", Long.toString(mFacebook.getAccessExpires()));

						String versionExpr = JdHelper.getString(LoginActivity.this, R.string.global_version) + JdHelper.getString(LoginActivity.this, R.string.detail_version);
						// The LoginThread is built here on the UI thread, so its handler delivers
						// the result back to this thread, where the views can be changed.
						new LoginThread(mFacebook, fRegId, locale, versionExpr, new LoginThread.LoginResultListener() {

							@Override
							public void onSuccess(Member m) {
								// A normal login always opens MainActivity with a fresh intent, so
								// notification redirection applies only to fast login.
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								intent.putExtra("memberExpr", m.getSerialized());
								intent.setAction("ACTION_NORMAL_LOGIN");
								JdHelper.setSharedPreference(LoginActivity.this, "LOGIN_EXPR", m.getSerialized());
								startActivity(intent);

								LoginActivity.this.finish();
							}

							@Override
							public void onFail(String cause, boolean isExit) {

								// A fatal failure leaves the UI disabled behind a blocking dialog
								// whose OK button closes the activity; any other failure restores
								// the button and shows the cause in the status text.
								if (isExit) {
									final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
									// Click Lisetner
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int buttonId) {
											switch (buttonId) {
											case DialogInterface.BUTTON_POSITIVE:
												LoginActivity.this.finish();
												break;
											}
										}
									};

									// Dialog Message Set
									dialog.setTitle(JdHelper.getString(LoginActivity.this, R.string.login_dialog_fail_title));
									dialog.setMessage(cause);
									dialog.setCancelable(false);
									dialog.setButton(DialogInterface.BUTTON_POSITIVE, JdHelper.getString(LoginActivity.this, R.string.login_dialog_fail_ok), listener);
									dialog.show();

								} else {

									mBtnLogin.setVisibility(View.VISIBLE);
									mBtnLogin.setEnabled(true);
									mProgLoading.setVisibility(View.GONE);
									mTxtState.setText(cause);
								}

							}

						}).start();
					}

					@Override
					public void onError(DialogError err) {
						mBtnLogin.setVisibility(View.VISIBLE);
						mBtnLogin.setEnabled(true);
						mProgLoading.setVisibility(View.GONE);

						String errMsg = JdHelper.getString(LoginActivity.this, R.string.login_error_prefix) + err.getMessage() + JdHelper.getString(LoginActivity.this, R.string.login_error_postfix);
						mTxtState.setText(errMsg);
					}

					@Override
					public void onFacebookError(FacebookError fbErr) {
						mBtnLogin.setVisibility(View.VISIBLE);
						mBtnLogin.setEnabled(true);
						mProgLoading.setVisibility(View.GONE);

						String errMsg = JdHelper.getString(LoginActivity.this, R.string.login_error_prefix) + fbErr.getMessage() + JdHelper.getString(LoginActivity.this, R.string.login_error_postfix);
						mTxtState.setText(errMsg);
					}
				};

				// A new Facebook object is created on each attempt, and authorization is requested
				// with an empty permission list.
				mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

				mFacebook.authorize2(LoginActivity.this, new String[] {}, listener);
			}

		});

	}

	/**
	 * Shows a dialog that cannot be cancelled, so only its buttons close it. Allow stores "TRUE"
	 * under "IS_AGREED", which skips this dialog on later taps, and then starts doLogin; deny
	 * closes the activity.
	 */
	private void showPrivaryAgreement() {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		// Click Lisetner
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE:
					// Allowed
					JdHelper.setSharedPreference(LoginActivity.this, "IS_AGREED", "TRUE");
					dialog.dismiss();
					doLogin();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// Deny
					LoginActivity.this.finish();
					break;
				}
			}
		};

		// Dialog Message Set
		dialog.setTitle(getResources().getString(R.string.login_agreement_title));
		dialog.setMessage(getResources().getString(R.string.dialog_privary_agreement));
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.login_agreement_allow), listener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.login_agreement_deny), listener);
		dialog.show();

	}
}
