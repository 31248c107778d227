/*
 * Second step of phone sign-up or password reset: shows the phone number passed in, runs a resend
 * countdown, takes the code and a new password typed twice, and hands them to CLib. onCreate reads
 * the extras and starts a TimeOutThread, which posts one message per second to myMessageHandler;
 * the handler updates the resend button on the UI thread and turns it back on when the count ends.
 * OkBtnClick checks the inputs, calls ClUserSendVcode and locks the save button. CallbackHandler
 * unlocks it on failure events, logs in on event 16 with the str_pwd that OkBtnClick saved, and
 * opens BridgeActivity on events 2 or 3.
 */
package com.galmevo.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.view.AlertToast;

public class PhoneInputCaptchaActivity extends BaseActivity{
	private static final int MSGWHAT_DEADTIME = 0x100;
	private static final int MSGWHAT_TIMEOUT = 0x101;
	private static final int CAPTCHA_OUTTIME = 60*5;//300秒
	private static final int CAPTCHA_LEN = 6;//验证码的位数是6位
	/**
	 * The countdown thread now running; setReSendTimer replaces it each time, and onDestroy stops
	 * only the one held here.
	 */
	private TimeOutThread timeout;
	private String str_phone;
	/**
	 * Set by OkBtnClick and read again in CallbackHandler, so the event 16 login uses the password
	 * typed before the code was sent.
	 */
	private String str_pwd;
	/**
	 * Picks ClUserRegister or ClUserResetPasswd when the code is sent again.
	 */
	private boolean isRegister = true;
	@ViewInject(R.id.TextViewt_user_register_identifying_phone)
	TextView txt_sent_phone;
	@ViewInject(R.id.editText_user_register_identifying)
	EditText edit_captcha;
	@ViewInject(R.id.EditText_user_register_set_pwd)
	EditText edit_setpwd;
	@ViewInject(R.id.EditText_user_register_set_pwd_again)
	EditText edit_setpwd_again;
	@ViewInject(R.id.Button_user_register_identifying_resend)
	Button btn_resend;
	@ViewInject(R.id.btn_user_register_save)
	Button btn_save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_inputcaptcha);
		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		// With no extras, str_phone stays null and isRegister stays true.
		if(params !=null){
			str_phone = params.getString("str_phone");
			isRegister = params.getBoolean("isRegister", true);
		}
		setTitle(getString(R.string.login_phone_captcha_title));
		txt_sent_phone.setText(str_phone);
		// The countdown starts at once, because the previous screen has just asked for a code.
		setReSendTimer();
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// The thread checks the flag only at the top of its loop, so it stops after at most one
		// more one-second sleep.
		if(timeout != null && ! timeout.getStop()){
			timeout.setStop(true);
		}
	}

	private void setReSendTimer(){
		// The button stays dimmed and disabled until the handler gets MSGWHAT_TIMEOUT.
		btn_resend.setBackgroundResource(R.drawable.controls_btn_backgroudlight_selector);
		btn_resend.setEnabled(false);		
		timeout = new TimeOutThread(CAPTCHA_OUTTIME);
		timeout.start();	
	}


	@OnClick(R.id.Button_user_register_identifying_resend)	             
	public void ResetBtnClick(View v){
		int ret;
		// The countdown restarts before the request, so the button is locked again even when the
		// call returns an error.
		setReSendTimer();
		if(isRegister){
			ret = CLib.ClUserRegister(str_phone, 1);
		}else{
			ret = CLib.ClUserResetPasswd(str_phone, 1);
		}
		if(ret !=0)	CLib.showRSErro(this, ret);
	}
	
	@OnClick(R.id.btn_user_register_save)
	public void OkBtnClick(View v){
		int ret;
		// Spaces are removed before the length check, and only a minimum is enforced: "123 456"
		// becomes "123456" and passes, while five digits are rejected.
		String str_captcha = edit_captcha.getText().toString().replace(" ", "");
		str_pwd = edit_setpwd.getText().toString();
		String str_pwd_again = edit_setpwd_again.getText().toString();
		// The checks run in order, and only the first failing one shows an alert.
		if(str_captcha.length() < CAPTCHA_LEN){
			AlertToast.showAlert(this, getString(R.string.info_phone_input_rightvcode));
		}else if(str_pwd.length() <= 0){
			AlertToast.showAlert(this, getString(R.string.info_phone_input_pwd));
		}else if(str_pwd_again.length() <= 0){
			AlertToast.showAlert(this, getString(R.string.info_phone_input_pwd_again));
		}else if(!str_pwd.equals(str_pwd_again)){
			AlertToast.showAlert(this, getString(R.string.info_phone_input_not_same));
		}else{
			ret = CLib.ClUserSendVcode(str_phone, str_pwd, str_captcha, 1);
			if(ret != 0){
				CLib.showRSErro(this, ret);					
			}else{
				// Save stays unclickable until a callback for event 17, 11 or 13, or a failed
				// login on 16, turns it back on.
				btn_save.setClickable(false);
			}						
		}
	}
	
	/**
	 * The Handler is made while the activity is constructed, so its messages run on the main
	 * thread and can touch btn_resend safely from the countdown thread.
	 */
	Handler myMessageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSGWHAT_DEADTIME:
				  // arg1 holds the seconds left, formatted by TimeUtils and followed by the
				  // remaining-time text.
				  btn_resend.setText(TimeUtils.durationFormatSecond(PhoneInputCaptchaActivity.this,msg.arg1)+ getString(R.string.login_captcha_remaintime));
				break;
			case MSGWHAT_TIMEOUT:
				btn_resend.setEnabled(true);
				btn_resend.setBackgroundResource(R.drawable.controls_btn_maincolor_selector);
				btn_resend.setText(getString(R.string.login_captcha_timeout));
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Counts down from time in whole seconds and posts its progress to myMessageHandler.
	 */
	public class TimeOutThread extends Thread{
		/**
		 * Volatile so that a stop written from the UI thread is seen by the loop.
		 */
		private volatile boolean stop = false;
		private int time;
		public void setStop(boolean stop){
			this.stop = stop;
		}
		public boolean getStop(){
			return stop;
		}
		public void setTime(int time){
			this.time = time;
		}
		public int getTime(){
			return time;
		}
		public TimeOutThread(){
			time = 0;
		}
		public TimeOutThread(int time){
			this.time = time;		
		}
		public void run(){
			while(!stop){
				// Each pass posts the current value, sleeps one second, then decrements; from 300
				// it posts 300 down to 1, then posts the timeout once time reaches 0.
				if(time >0){
					try{
						Message msg  = new Message();
						msg.what = MSGWHAT_DEADTIME;
						msg.arg1 = time;
						myMessageHandler.sendMessage(msg);
						Thread.sleep(1000);
					}catch(InterruptedException ie){
						// The interrupt flag is restored, and the count still decrements on this
						// pass.
						Thread.currentThread().interrupt();
					}
					time--;
				}else{		
					Message msg  = new Message();
					msg.what = MSGWHAT_TIMEOUT;
					myMessageHandler.sendMessage(msg);
					stop = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);		
		// An empty UserInfo that ClUserLogin fills in on event 16.
		UserInfo user =  new UserInfo();
		switch(event){
		case 17:
			AlertToast.showAlert(this, getString(R.string.info_phone_input_rightvcode));
			btn_save.setClickable(true);			
			break;
		case 16:
		{
			int ret = CLib.ClUserLogin(user, str_phone, str_pwd,1);
			if(ret !=0){				
				CLib.showRSErro(this, ret);			
				btn_save.setClickable(true);
			}else{
				// The user is added to CLib.UserList only when no entry has its UserHandle yet,
				// and it keeps the entered phone and password.
				if(CLib.UserLookup(user.UserHandle) == null){
					user.username = str_phone;
					user.password = str_pwd;
					CLib.UserList.add(user);				
				}
			}
		}
			break;
		case 11:
		{

			// After logout, the stored last_err of obj_handle picks the alert; if there is no
			// entry for that handle, a generic login error is shown.
			CLib.ClUserLogout(obj_handle);
			if(user!=null){
			
				UserInfo userInfo=new UserInfo();
				userInfo=CLib.UserLookup(obj_handle);
			if(userInfo!=null)
			{
				int errNo=userInfo.last_err;
				showErrAlert(errNo);
			}
			else
			{
				AlertToast.showAlert(this, getString(R.string.info_login_err));
			}
				
		}
			
			
			btn_save.setClickable(true);
		}
			break;
	  case 2:
	  case 3:
	  {
		  UserInfo userinfo = CLib.UserLookup(obj_handle);
			// Only phone users go on: they are saved through SQLiteUtils, BridgeActivity gets the
			// handle and the PhoneSlaveListActivity class name, and not_first_login is set.
			if(user != null && userinfo != null && userinfo.is_phone_user ){
				SQLiteUtils.update_or_insert_user(this, userinfo, true,0);
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putInt("handle", obj_handle);
				extras.putString("class", PhoneSlaveListActivity.class.getName());
				intent.setClass(this, BridgeActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
				ihomePref.edit().putBoolean("not_first_login", true).commit();
			}
	 }
		  break;
	case 13:
		AlertToast.showAlert(this,getString(R.string.info_login_err_register));
		btn_save.setClickable(true); 
		break;
	default:
		break;
		}
		
		
		
	}
	
	/**
	 * 据错误号提示错误
	 * @param errNo
	 */
	private void showErrAlert(int errNo) {
		// Error numbers 1 to 4 each map to a message; any other number shows nothing.
		switch (errNo) {
		case 1:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongsn));
			break;
		case 2:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickname));
			break;
		case 3:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickpwd));
			break;
		case 4:
			AlertToast.showAlert(this, getString(R.string.info_login_noregister));
			break;
		default:
			break;
		}
		
	}
	public void onClickBk(View view){
		showExitIdenDiag();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, with repeat count 0, asks for confirmation, and returning true
		// keeps the system from closing the screen.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)){
			showExitIdenDiag();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void showExitIdenDiag(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(getString(R.string.info_phone_exit_setpwd)).setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button closes the screen; the negative button has no
						// listener and just dismisses the dialog.
						finish();
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle), null);
		dlg.show();
	}
}
