/*
 * Settings screen with two on/off switches, bright interface and vibrate alarm, plus a logout
 * button and a password button. Each switch keeps its state in its view's tag and in the shared
 * preference IS_BRIGHT or IS_VIBE. onCreate looks up the rows, restores each switch from its
 * preference, and registers alignHeight so the rows end up the same height. A click on a switch
 * reads its tag and calls the matching invalidate method with the opposite value, which redraws
 * the switch and writes the preference. The two image buttons swap to a pressed image on touch
 * down and run their action on touch up.
 */
package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnTouchListener, View.OnClickListener{

	private LinearLayout mSwitchInterface;
	private ImageButton mBtnLogOut, mBtnPassword;
	private LinearLayout mLayoutInterface, mLayoutLogout, mLayoutPassword, mLayoutVersion;
	private LinearLayout mLayoutAlarm, mLayoutAlarmSwitch;
	private TextView mTxtVersion;
	/**
	 * Shared by all the layout listeners in alignHeight: mMaxHeight only ever grows, and
	 * mMeasureCount counts callbacks until it reaches the number of rows.
	 */
	private int mMaxHeight = 0, mMeasureCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.setting_title));
		
		setContentView(R.layout.activity_setting);
		
		mTxtVersion = (TextView)findViewById(R.id.setting_txt_version);
		String globalVersion = getResources().getString(R.string.global_version);
		String detailVersion = getResources().getString(R.string.detail_version);
		
		mTxtVersion.setText(globalVersion + detailVersion);
		
		mLayoutInterface = (LinearLayout)findViewById(R.id.setting_layout_interface_wrapper);
		mLayoutLogout = (LinearLayout)findViewById(R.id.setting_layout_logout_wrapper);
		mLayoutPassword = (LinearLayout)findViewById(R.id.setting_layout_password_wrapper);
		mLayoutVersion = (LinearLayout)findViewById(R.id.setting_layout_version_wrapper);
		mLayoutAlarm = (LinearLayout)findViewById(R.id.setting_layout_alarm_wrapper);
		mLayoutAlarmSwitch = (LinearLayout)findViewById(R.id.setting_layout_alarm_switch);
		
		mSwitchInterface = (LinearLayout)findViewById(R.id.setting_layout_switch);
		mSwitchInterface.setOnClickListener(this);
		// Default tag, so onClick always finds a state even when invalidateSwitch leaves the
		// switch untouched because IS_BRIGHT holds neither "on" nor "off", for example when it is
		// empty on first run.
		mSwitchInterface.setTag("on");
		mBtnLogOut = (ImageButton)findViewById(R.id.setting_btn_logout);
		mBtnLogOut.setOnTouchListener(this);
		mBtnPassword = (ImageButton)findViewById(R.id.setting_btn_password);
		mBtnPassword.setOnTouchListener(this);
		
		String isBright = JdHelper.getSharedPreference(this, "IS_BRIGHT");
		invalidateSwitch(isBright);
		
		mLayoutAlarmSwitch.setOnClickListener(this);
		String isVibe = JdHelper.getSharedPreference(SettingActivity.this, "IS_VIBE");
		// No stored value means vibration is on by default; invalidateAlarmSwitch then writes
		// "on", so the next launch finds it.
		if(isVibe.compareTo("") == 0) invalidateAlarmSwitch("on");
		else invalidateAlarmSwitch(isVibe);
		

		this.alignHeight();
	}
	
	// Gives all setting rows the height of the tallest one once each has been laid out
	private void alignHeight()
	{
		final ArrayList<View> viewList = new ArrayList<View>();
		viewList.add(mLayoutInterface);
		viewList.add(mLayoutLogout);
		viewList.add(mLayoutPassword);
		viewList.add(mLayoutVersion);
		viewList.add(mLayoutAlarm);
		
		for(int i=0; i<viewList.size(); i++)
		{
			final View v = viewList.get(i);
			ViewTreeObserver vto = v.getViewTreeObserver();
			// The listeners are never removed, so the count-and-apply cycle runs again on later
			// layout passes.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Example with row heights 120, 96, 140, 96 and 110: after the fifth callback
					// mMaxHeight is 140, and every row's layout height is set to 140. Callbacks
					// from any rows are counted alike, so the apply step runs on every fifth
					// callback, whichever rows sent them.
					int btnHeight = v.getMeasuredHeight();
					if(btnHeight > mMaxHeight)
						mMaxHeight = btnHeight;
					
					mMeasureCount++;
					if(mMeasureCount == viewList.size())
					{
						// Reset before the loop so the next round of callbacks starts counting
						// from zero.
						mMeasureCount = 0;
						for(int i=0; i<viewList.size(); i++)
						{
							viewList.get(i).getLayoutParams().height = mMaxHeight;
						}
					}
				}
				
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.setting_layout_switch)
		{
			LinearLayout ll = (LinearLayout)v;
			// The tag, not a preference read, is the source of the current state; invalidateSwitch
			// keeps the two in step.
			String tag = ll.getTag().toString();
			if(tag.compareTo("on") == 0)
			{
				invalidateSwitch("off");
			}
			else if(tag.compareTo("off") == 0)
			{
				invalidateSwitch("on");
			}
		}
		if(v.getId() == R.id.setting_layout_alarm_switch)
		{
			LinearLayout ll = (LinearLayout)v;
			String tag = ll.getTag().toString();
			if(tag.compareTo("on") == 0)
			{
				invalidateAlarmSwitch("off");
			}
			else if(tag.compareTo("off") == 0)
			{
				invalidateAlarmSwitch("on");
			}
		}
	}
	
	/**
	 * Same pattern as invalidateSwitch, for the alarm row: "on" aligns the contents left and shows
	 * the vibrate label, and "off" aligns them right and shows the no-notification label. Any
	 * other input changes nothing and stores nothing, which the closing condition ensures.
	 */
	private void invalidateAlarmSwitch(String isOn)
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.setting_layout_alarm_switch);
		TextView tv = (TextView) findViewById(R.id.setting_txt_alarm_state);
		
		if(isOn.compareTo("on") == 0)
		{
			ll.setGravity(Gravity.LEFT);
			ll.setTag("on");
			ll.setBackgroundResource(R.drawable.menu_switch_on);
			tv.setText(getResources().getString(R.string.setting_notification_vibe));
		}
		else if(isOn.compareTo("off") == 0)
		{
			ll.setGravity(Gravity.RIGHT);
			ll.setTag("off");
			ll.setBackgroundResource(R.drawable.menu_switch_off);
			tv.setText(getResources().getString(R.string.setting_notification_none));
		}
		
		if(isOn.compareTo("on") == 0 || isOn.compareTo("off") == 0)
		{
			JdHelper.setSharedPreference(this, "IS_VIBE", isOn);
		}
	}
	
	/**
	 * Sets the interface switch's gravity, tag, background and label from "on" or "off", then
	 * saves that value under IS_BRIGHT; other strings leave both the view and the preference as
	 * they were.
	 */
	private void invalidateSwitch(String isOn)
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.setting_layout_switch);
		TextView tv = (TextView) findViewById(R.id.setting_txt_interface_state);
		
		if(isOn.compareTo("on") == 0)
		{
			ll.setGravity(Gravity.LEFT);
			ll.setTag("on");
			ll.setBackgroundResource(R.drawable.menu_switch_on);
			tv.setText(getResources().getString(R.string.setting_interface_bright));
		}
		else if(isOn.compareTo("off") == 0)
		{
			ll.setGravity(Gravity.RIGHT);
			ll.setTag("off");
			ll.setBackgroundResource(R.drawable.menu_switch_off);
			tv.setText(getResources().getString(R.string.setting_interface_dark));
		}
		
		if(isOn.compareTo("on") == 0 || isOn.compareTo("off") == 0)
		{
			JdHelper.setSharedPreference(this, "IS_BRIGHT", isOn);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		switch(menuItem.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast holds because this listener is attached only to the logout and password buttons
		// in onCreate.
		ImageButton imgBtn = (ImageButton)v;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(v.getId() == R.id.setting_btn_logout) {
				imgBtn.setImageResource(R.drawable.setting_btn_logout_on);
			}
			else if(v.getId() == R.id.setting_btn_password) {
				imgBtn.setImageResource(R.drawable.setting_btn_setup_on);
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			if(v.getId() == R.id.setting_btn_logout) {
				imgBtn.setImageResource(R.drawable.setting_btn_logout);
				doFacebookLogout();
			}
			else if(v.getId() == R.id.setting_btn_password) {
				imgBtn.setImageResource(R.drawable.setting_btn_setup);
				doPasswordSetting();
			}
		}
		// Returning false leaves the event unconsumed, so the button's own press handling still
		// receives it.
		return false;
	}
	
	public void doFacebookLogout()
	{
		// Built with create() and configured afterwards; both buttons share one listener, which
		// acts only on the positive button.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				if(buttonId == AlertDialog.BUTTON_POSITIVE) {
					// Logging out clears the saved login value and deletes the web view's
					// databases, so the data the web view stored is removed as well.
					JdHelper.setSharedPreference(SettingActivity.this, "LOGIN_EXPR", "");
					deleteDatabase("webview.db");
					deleteDatabase("webviewCache.db");
					Toast.makeText(SettingActivity.this, getResources().getString(R.string.setting_facebook_confirm_result), Toast.LENGTH_LONG).show();
				}
			}
		};
		dialog.setTitle(getResources().getString(R.string.setting_facebook_confirm_title));
		dialog.setMessage(getResources().getString(R.string.setting_facebook_confirm_msg));
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.setting_facebook_confirm_no), listener);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.setting_facebook_confirm_yes), listener);
		dialog.show();
	}
	
	// Entering "0000" clears the password; otherwise the new password must be entered twice
	public void doPasswordSetting()
	{
		PasswordInputDialog dlg = new PasswordInputDialog(this, "", new PasswordInputDialog.PasswordInputListener() {

			@Override
			public void onSelectExit() {
			}

			@Override
			public void onSuccess(final String password) {
				if(password.compareTo("0000") == 0) {
					JdHelper.setSharedPreference(SettingActivity.this, "PASSWORD", "");
					Toast.makeText(SettingActivity.this, getResources().getString(R.string.setting_password_result_delete), Toast.LENGTH_SHORT).show();
				}
				else {
					// Kept in a final local so the second dialog's listener can compare the
					// confirmation against it.
					final String firstPassword = password;
					PasswordInputDialog dlg2 = new PasswordInputDialog(SettingActivity.this, "", new PasswordInputDialog.PasswordInputListener() {

						@Override
						public void onSelectExit() {
						}

						@Override
						public void onSuccess(String password2) {
							// A mismatch stores nothing and only shows the failure toast, leaving
							// the previous PASSWORD value in place.
							if(password2.compareTo(firstPassword) == 0) {
								JdHelper.setSharedPreference(SettingActivity.this, "PASSWORD", password2);
								Toast.makeText(SettingActivity.this, getResources().getString(R.string.setting_password_result_ok), Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(SettingActivity.this, getResources().getString(R.string.setting_password_result_fail), Toast.LENGTH_SHORT).show();
							}
						}
					});
					
					dlg2.setCustomTitle(getResources().getString(R.string.setting_password_dlg_2_title));
					dlg2.setCustomText(getResources().getString(R.string.setting_password_dlg_2_text));
					dlg2.setIsLoginMode(false);
					dlg2.show();
				}
			}
		});
		
		dlg.setIsLoginMode(false);
		dlg.setCustomText(getResources().getString(R.string.setting_password_dlg_1_text));
		dlg.setCustomTitle(getResources().getString(R.string.setting_password_dlg_1_title));
		dlg.show();
	}
	
	
}
