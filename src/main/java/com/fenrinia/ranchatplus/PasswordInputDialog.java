/*
 * Non-cancelable dialog that collects a four-digit code from ten on-screen digit buttons, showing
 * each digit in one of four disabled text fields. mIndex tracks the next field to fill. The fourth
 * digit puts the code together and, in login mode, compares it with the stored password: a match
 * goes to the listener's onSuccess, and a mismatch clears the fields for another try. Outside
 * login mode any four digits are passed on. Title, info text and mode must be set before show,
 * because onCreate reads mText and show applies mTitle.
 */
package com.fenrinia.ranchatplus;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordInputDialog extends Dialog implements View.OnClickListener {
	private Activity mActivity = null;
	private PasswordInputListener mListener = null;
	private String mCorrectPassword;
	private String mTitle;
	private String mText = "";
	
	private Button mBtnExit = null;
	private Button mBtnDelete = null;
	private Button[] mBtnArray = null;
	private EditText[] mEditArray = null;
	
	private TextView mTxtInfo = null;
	
	/**
	 * When true, the entered digits must equal mCorrectPassword; when false, any four-digit entry
	 * succeeds.
	 */
	private boolean mIsLoginMode = true;
	
	/**
	 * Next field to fill, from 0 to 4. It reaches 4 only briefly, just before the code is checked.
	 */
	private int mIndex = 0;
	
	
	/**
	 * Because it is not cancelable, the back key does not close it; it closes only through the
	 * exit button or a successful entry.
	 */
	public PasswordInputDialog(Activity act, String password, PasswordInputListener listener) {
		super(act);
		this.mActivity = act;
		this.mListener = listener;
		this.mCorrectPassword = password;
		mTitle = act.getResources().getString(R.string.password_input_dlg_default_title);
		this.setCancelable(false);
	}
	
	/**
	 * The title is applied after super.show, so a setCustomTitle call made after construction
	 * still takes effect.
	 */
	@Override public void show() {
		super.show();
		this.setTitle(mTitle);
	}
	
	public void setIsLoginMode(boolean isLoginMode) {
		mIsLoginMode = isLoginMode;
	}
	
	public void setCustomTitle(String title) {
		mTitle = title;
	}
	
	public void setCustomText(String text) {
		mText = text;
	}
	
	/**
	 * The four fields are disabled so nothing can be typed into them; digits arrive only through
	 * the button listeners. The info line is hidden when mText is empty.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_password_type);
		
		mBtnArray = new Button[10];
		mBtnArray[0] = (Button)findViewById(R.id.dialog_password_type_btn_0);
		mBtnArray[1] = (Button)findViewById(R.id.dialog_password_type_btn_1);
		mBtnArray[2] = (Button)findViewById(R.id.dialog_password_type_btn_2);
		mBtnArray[3] = (Button)findViewById(R.id.dialog_password_type_btn_3);
		mBtnArray[4] = (Button)findViewById(R.id.dialog_password_type_btn_4);
		mBtnArray[5] = (Button)findViewById(R.id.dialog_password_type_btn_5);
		mBtnArray[6] = (Button)findViewById(R.id.dialog_password_type_btn_6);
		mBtnArray[7] = (Button)findViewById(R.id.dialog_password_type_btn_7);
		mBtnArray[8] = (Button)findViewById(R.id.dialog_password_type_btn_8);
		mBtnArray[9] = (Button)findViewById(R.id.dialog_password_type_btn_9);
		
		mEditArray = new EditText[4];
		mEditArray[0] = (EditText)findViewById(R.id.dialog_password_type_edit_1);
		mEditArray[1] = (EditText)findViewById(R.id.dialog_password_type_edit_2);
		mEditArray[2] = (EditText)findViewById(R.id.dialog_password_type_edit_3);
		mEditArray[3] = (EditText)findViewById(R.id.dialog_password_type_edit_4);
		
		mTxtInfo = (TextView)findViewById(R.id.dialog_password_type_txt_info);
		if(mText.compareTo("") == 0) {
			mTxtInfo.setVisibility(View.GONE);
		} else {
			mTxtInfo.setVisibility(View.VISIBLE);
			mTxtInfo.setText(mText);
		}
		
		for(int i = 0 ; i < 4 ; i++) {
			mEditArray[i].setEnabled(false);
		}
		
		for(int i = 0 ; i < 10 ; i++) {
			mBtnArray[i].setOnClickListener(this);
		}
		
		mBtnExit = (Button)findViewById(R.id.dialog_password_type_btn_exit);
		mBtnExit.setOnClickListener(this);
		mBtnDelete = (Button)findViewById(R.id.dialog_password_type_btn_backspace);
		mBtnDelete.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The cast holds because onCreate registers this listener only on the digit, exit and
		// backspace buttons.
		Button btn = (Button)v;
		
		if(btn.getId() == R.id.dialog_password_type_btn_exit) {
			this.mListener.onSelectExit();
			this.dismiss();
		} else if(btn.getId() == R.id.dialog_password_type_btn_backspace) {
			// Backspace steps mIndex back, never below 0, and clears the field at the new index.
			// For example, with three digits entered, mIndex goes from 3 to 2 and field 2 is
			// emptied.
			if(mIndex > 0 ) mIndex--;
			for(int i = 3 ; i >= mIndex; i--) {
				mEditArray[mIndex].setText("");
			}
		} else {
			// The digit is taken from the button's label, so the code is built from whatever text
			// the buttons show.
			String keyValue = btn.getText().toString();
			mEditArray[mIndex].setText(keyValue);
			
			mIndex++;
			// For example, pressing 1, 2, 3 and 4 builds "1234", which login mode compares with
			// mCorrectPassword through compareTo.
			if(mIndex == 4) {
				String password = "";
				for(int i = 0 ; i < 4 ; i++) {
					 password += mEditArray[i].getText().toString();
				}
				if(mIsLoginMode) {
					if(password.compareTo(mCorrectPassword) == 0) {
						mListener.onSuccess(password);	
						this.dismiss();
					} else {
						// On a mismatch a short toast appears, all four fields are cleared and
						// mIndex returns to 0, so the next press starts a fresh attempt.
						Toast.makeText(mActivity, "패스워드가 틀립니다!", Toast.LENGTH_SHORT).show();
						for(int i = 0 ; i < 4 ; i++) {
							mEditArray[i].setText("");
						}
						mIndex = 0;						
					}					
				} else {
					mListener.onSuccess(password);	
					this.dismiss();
				}
			}		
		}
	}
	
	public interface PasswordInputListener {
		public void onSuccess(String password);
		public void onSelectExit();
	}
}
