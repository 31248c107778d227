/*
 * Shows the screen where this phone asks to be bound to the account behind `handle`, or binds
 * itself directly. The handle, login type and the `is_login` and `is_phone` flags come from the
 * Intent extras, and the login type picks the title and button labels. `OnClickApply` builds a
 * `BindPhoneItem` from the typed name and description, a UUID read from external storage, the
 * phone number, the time and the model, then sends it with `CLib.ClUserBindPhone`. The result
 * arrives later through `CallbackHandler`, which shows a waiting dialog or a failure prompt, or
 * opens `BindPhoneTabActivity`. Exit paths call `finishPage` or log out directly, and they depend
 * on `is_login` and `is_phone`.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.BindPhoneItem;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class BindPhoneApplytActivity extends BaseActivity {
	/**
	 * Session handle from the extras, 0 when absent; every `CLib` call here uses it.
	 */
	int handle;
	@ViewInject (R.id.button_apply)
	Button button_apply;
	@ViewInject (R.id.editText_bind_dec)
	EditText phone_dec;
	@ViewInject (R.id.editText_ph_name)
	EditText phone_name;
	private Bundle Extras;
	/**
	 * When false, each exit path (`finishPage`, back key, back button, error 11 path) calls
	 * `ClUserLogout` on the handle.
	 */
	boolean is_login = false;
	/**
	 * When true, `finishPage` calls `ClUserRelogin` after any logout.
	 */
	boolean is_phone;
	/**
	 * Compared with `LT_NORMAL` for the labels and with `LT_UNBIND` in the callback; defaults to 0
	 * without extras.
	 */
	int login_type;
	BindPhoneItem bind_info ;
	String bind_txt;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override   
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_apply);
		setTitleVisibility(true);
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			login_type = Extras.getInt("login_type", 0);
			is_login = Extras.getBoolean("is_login", false);
			is_phone = Extras.getBoolean("is_phone", false);
		}
		bind_txt = (login_type == DevInfo.LT_NORMAL)?getString(R.string.bind_my_phone):getString(R.string.bind_phone_apply);
		setTitle(bind_txt);
		// The title and the button share `bind_my_phone` for `LT_NORMAL`; otherwise the button
		// says `bind_apply` and the title `bind_phone_apply`.
		String s = (login_type == DevInfo.LT_NORMAL)?getString(R.string.bind_my_phone):getString(R.string.bind_apply) ;
		button_apply.setText(s);
		// Caps the name field at the length limit reported by `ConfigUtils.getCLibInfo()`.
		phone_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_bind_name_len));
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void  onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * The order is logout first, then relogin, then finish; both calls run when `is_login` is
	 * false and `is_phone` is true.
	 */
	public void finishPage(){
		if(!is_login){
			CLib.ClUserLogout(handle);
		}
		if (is_phone){
			CLib.ClUserRelogin(handle);
		}
		finish();
	}
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first back key event counts, not auto-repeats, and the key still goes to
		// `super`.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && !is_login)
		{
			System.out.println("exit");
			CLib.ClUserLogout(handle);
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override 
	protected void onBackBtnClick()
	{
		System.out.println("back");
		// Does not call `finish` itself; it only ends the session when not logged in.
		if (!is_login) {
			CLib.ClUserLogout(handle);
		}
	}
	

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("收到事件, event = "+ event);
		switch (event) {
			// Events 18 and 19 are handled the same way.
			case 18:
			case 19:
				// Under `LT_UNBIND` the request must wait, so a dialog is shown and the page
				// closes when OK is pressed.
				if(login_type == DevInfo.LT_UNBIND){
					Log.BindPhone.i("申请绑定： login_type = LT_UNBIND");
					new CustomDialog(this)
					.setTitle(getString(R.string.bind_send))
					.setCancelable(true)
					.setMessage(getString(R.string.bind_wait_respons))
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
						@Override
						public void onClick(CustomDialogInterface dialog,
								int which, CharSequence item) {
							dialog.dismiss();
							finishPage();
						}
					}).show();
				}
				else{
					// Otherwise the phone counts as bound: the tab page opens, the handle logs in
					// again, then `finishPage` may log out or log in again per the flags.
					AlertToast.showAlert(this, getString(R.string.bind_succe));
					Intent it = new Intent();
					it.setClass(BindPhoneApplytActivity.this, BindPhoneTabActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
					int ret = CLib.ClUserRelogin(handle);
					Log.BindPhone.i("绑定本机： login_type = LT_NORMAL  重新登陆ret= " + ret);
					finishPage();
				}
				break;

			case 11:
				// Looks up the user by the callback's `obj_handle`, not by `handle`.
				UserInfo user = CLib.UserLookup(obj_handle);
				// error 6: the bound-phone list is full
				if(user!=null && user.last_err == 6){
					new CustomDialog(this)
		   		    .setTitle(getString(R.string.common_prompt))
					.setMessage(getString(R.string.bind_full))
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(CustomDialogInterface dialog,
										int which, CharSequence item) {
									dialog.dismiss();
									finishPage();
								}
							}).show();
				}
				else if (!is_login) {
					CLib.ClUserLogout(handle);
				}
				break;
		}
	}
	
	@OnClick (R.id.button_apply)
	public void OnClickApply(View v)
	{
		String phone_name_str = phone_name.getText().toString();
		String phone_dsc_str = phone_dec.getText().toString();
		// With no user for the handle, the click does nothing.
		UserInfo user = CLib.UserLookup(handle);
		if(user!= null){
			File dir = Environment.getExternalStorageDirectory();
			// Missing file leads to the `FileNotFoundException` branch: an alert is shown and no
			// request is sent.
			File file_data = new File(dir,"ihome_p_uuid.txt");
			try {
				// A blank or whitespace-only name skips the request and shows `common_null_name`.
				if(phone_name_str!= null && !phone_name_str.trim().equals("")){
					FileInputStream fis = new FileInputStream(file_data);
					byte[] uuid;
					try {
						// The buffer size comes from `available()`, and the bytes are decoded as
						// UTF-8 below.
						uuid = new byte[fis.available()];
						fis.read(uuid);
					} finally {
						fis.close();
					}
					bind_info = new BindPhoneItem();
					bind_info.bind_name = phone_name_str;
					bind_info.bind_message = phone_dsc_str;
					bind_info.bind_uuid = new String(uuid,"utf-8");
					bind_info.phone_number = ((user != null) && user.is_phone_user) ? user.username : "";
					// Truncates to whole seconds, then widens with `1000L` so the multiply is done
					// in long; for example, 1700000000123 ms gives `time` 1700000000, which
					// becomes 1700000000000 ms.
					int time = (int)(System.currentTimeMillis() / 1000);
					bind_info.timestamp = sdf.format(new Date(time*1000L));
					bind_info.phone_model = android.os.Build.MODEL;
					// `ret` is only logged; the outcome comes through `CallbackHandler`.
					int ret = CLib.ClUserBindPhone(handle,bind_info);
					Log.BindPhone.i(new StringBuilder("类型：").append(bind_txt).append(",结果：").append(ret)
							.append(",handle:").append(handle).append(",").append(phone_name.getText().toString()).toString());
				}
				else{
					AlertToast.showAlert(this, getString(R.string.common_null_name));
				}
				
			} catch (FileNotFoundException e) {
				AlertToast.showAlert(this, getString(R.string.err_file_does_not_exist));
				e.printStackTrace();
			} catch (IOException e) {
				// Other read errors are only printed, with no alert to the user.
				e.printStackTrace();
			}
		}

	}
}
