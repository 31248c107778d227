/*
 * First step of phone sign-up or password reset: reads a phone number, asks CLib to send a
 * verification code, and opens PhoneInputCaptchaActivity once the library reports the request went
 * through. NextClick locks the save button, checks the number and calls the register or reset
 * function. CallbackHandler opens the code screen on event 12 or 14 and passes str_phone and
 * isRegister on. Events 13, 15 and 24 show an alert and unlock the button, and onStart also
 * unlocks it each time the screen becomes visible. A menu item switches the app language and
 * restarts at SplashActivity.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditViewPhoneTextWatcher;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class PhoneInputNumActivity extends BaseActivity{
	
	@ViewInject(R.id.edit_phone_inputnum)
	EditText edit_phone;
	@ViewInject(R.id.btn_user_inputnum_save)
	Button btn_save;
	@ViewInject(R.id.txt_phone_inputnum_clause)
	TextView txt_dir;
	
	private String  str_phone;
	/**
	 * Stays false only when the intent has no extras; if extras exist but lack the key, onCreate
	 * sets it to true.
	 */
	private boolean isRegister = false;
	private Bundle Extras;
	@OnClick(R.id.btn_user_inputnum_save)
	public void NextClick(View v){
		int ret;
		// The button is locked before validation, so a second tap can't start another request; it
		// is unlocked here only on an invalid number or a nonzero return.
		disableSaveBtn();
		// Spaces are stripped before MyUtils.isPhoneNumber runs, and the stripped number is the
		// one sent on to the code screen.
		str_phone = edit_phone.getText().toString().replace(" ", "");
		if(MyUtils.isPhoneNumber(str_phone)){
			if(isRegister){
				ret = CLib.ClUserRegister(str_phone,1);
			}else{
				ret = CLib.ClUserResetPasswd(str_phone, 1);
			}
			if(ret ==0){
					// A zero return only means the request was accepted; the screen changes later,
					// in CallbackHandler.
					AlertToast.showAlert(this, getString(R.string.login_phone_rqvcode)+str_phone);
			}else{
				CLib.showRSErro(this, ret);
				enableSaveBtn();
			}
		}else{
			AlertToast.showAlert(this, getString(R.string.info_phone_rightnum));
			enableSaveBtn();
		}		
	}

	@OnClick(R.id.txt_phone_inputnum_clause)
	public void ProblemTxtClick(View v){
		Intent intent = new Intent(this,PhoneAppDeclareActivity.class);
		startActivity(intent);
		// Finishes this screen, so leaving the declaration screen does not return here.
		finish();
	}
	@OnClick(R.id.btn_user_inputnum_has_user)
	public void HasUser(View v){
		Intent intent = new Intent(this,PhoneLoginActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_inputnum);
		Extras = getIntent().getExtras();
		if (Extras != null){
			isRegister = Extras.getBoolean("isRegister",true);
		}	
		if(isRegister){
			setTitle(getString(R.string.login_phone_register_title));
		}else{
			setTitle(getString(R.string.login_phone_findpwd));
		}
		
		addMoreButton();	
		edit_phone.addTextChangedListener(new EditViewPhoneTextWatcher());
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Unlocks save every time the screen becomes visible, including when the user comes back
		// from the code screen.
		enableSaveBtn();
	}
	
	public void addMoreButton(){
		List<MoreMenuData> MenuData= new ArrayList<MoreMenuData>();
		// Offers only the other language: Chinese when the current one is "en", English otherwise.
		if(ConfigUtils.getLanguage().equals("en")){
			MenuData.add(new MoreMenuData( R.drawable.sys_add_open,getString(R.string.in_ch_cn)));
		}else{						
			MenuData.add(new MoreMenuData( R.drawable.sys_add_open,getString(R.string.in_english)));
		}
		setMoreMenu(true, MenuData, new CustomDialogInterface.OnClickListener() {	
			@Override
			public void onClick(CustomDialogInterface dialog, int which,CharSequence item) {
				// Matches on the item's text, stores the chosen language and restarts at
				// SplashActivity without finishing this screen.
				if(item.equals(getString(R.string.in_english))){						
					ConfigUtils.switchLanguage("en", getBaseContext());
					Intent it=new Intent();
					it.setClass(PhoneInputNumActivity.this, SplashActivity.class);
					startActivity(it);
				}else if(item.equals(getString(R.string.in_ch_cn))){
					ConfigUtils.switchLanguage("zh", getBaseContext());
					Intent it=new Intent();
					it.setClass(PhoneInputNumActivity.this, SplashActivity.class);
					startActivity(it);
				}
			}
		});
	}
	
	private void disableSaveBtn(){
		btn_save.setClickable(false);
	}
	
	private void enableSaveBtn(){
		btn_save.setClickable(true);
	}
	
	
	@Override
	public void CallbackHandler(int event,int obj_handle,int callback_handle){
		super.CallbackHandler(event, obj_handle,callback_handle);
		switch(event){
		// Events 12 and 14 lead to the same code screen with the same extras, so register and
		// reset both pass the mode on.
		case 12:
		{
			Intent intent = new Intent(this, PhoneInputCaptchaActivity.class);
			Bundle params = new Bundle();
			params.putString("str_phone", str_phone);
			params.putBoolean("isRegister", isRegister);
			intent.putExtras(params);
			startActivity(intent);
		}
			break;
		case 13:
			AlertToast.showAlert(this,getString(R.string.login_phone_vcodefail));
			enableSaveBtn();
			break;
		case 14:
		{
			Intent intent = new Intent(this,PhoneInputCaptchaActivity.class);
			Bundle params = new Bundle();
			params.putString("str_phone", str_phone);
			params.putBoolean("isRegister", isRegister);
			intent.putExtras(params);
			startActivity(intent);
		}
			break;
		case 15:
			AlertToast.showAlert(this,getString(R.string.login_phone_vcodefail));
			enableSaveBtn();
			break;
		// The number is already registered: the user is told and may enter a different one.
		case 24:
			AlertToast.showAlert(this, getString(R.string.info_phone_registered));
			enableSaveBtn();
			break;
		default:
			break;
		}
	}
}
