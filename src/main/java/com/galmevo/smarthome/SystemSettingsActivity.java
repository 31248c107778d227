/*
 * Settings screen for the device named by the "handle" extra, covering nickname, password and the
 * tab layout screen. The nickname and password actions first pass DevInfo.checkLoginType and then
 * refresh dev from the native library. A rename is sent with ClUserModifyNickname, and its result
 * arrives later through CallbackHandler, which refreshes dev and shows the matching toast.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class SystemSettingsActivity extends BaseActivity {

	private Bundle Extras;
	private int handle;
	DevInfo dev = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_settings);
		setTitleVisibility(true);
		setTitle(getString(R.string.sys_settings_title));
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes dev each time the screen becomes visible.
		getDevIndo();
	}

	@OnClick({ R.id.ChangeNickName })
	protected void ChangeNickName(View v) {
		// Both actions proceed only when checkLoginType returns true and the library still knows
		// the device.
		if (DevInfo.checkLoginType(handle, SystemSettingsActivity.this,getBaseContext())) {
			getDevIndo();
			if (dev != null) {
				final EditText edit_name = new EditText(SystemSettingsActivity.this);
				if (dev.nickname != null && dev.nickname.length() > 0)
					edit_name.setText(dev.nickname);
				edit_name.setHint(getString(R.string.sys_settings_nickname_desp));
				// Puts the cursor after the prefilled nickname.
				edit_name.setSelection(edit_name.getText().toString().length());
				// The length watcher is added only when the library reports limits. Otherwise only
				// the enter filter applies.
				if (ConfigUtils.getCLibInfo() != null&& ConfigUtils.getCLibInfo().limit != null) {
					edit_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_user_name_len));
				}
				edit_name.setFilters(new InputFilter[] { new EditTextEnterFilter(getApplicationContext(),
						edit_name.getText().toString()) });
				new CustomDialog(SystemSettingsActivity.this)
						.setTitle(getString(R.string.sys_settings_nickname_desp))
						.setView(edit_name)
						.setCancelable(true)
						.setPositiveButton(getString(R.string.common_ok),new CustomDialogInterface.OnClickListener() {
									@Override
									public void onClick(CustomDialogInterface dialog, int which,CharSequence item) {
										String str_name = edit_name.getText().toString();
										// An empty name keeps the dialog open and shows the hint
										// as a toast. A non-empty name is sent and the dialog
										// closes without waiting for the result.
										if (str_name != null && str_name.length() > 0) {
											CLib.ClUserModifyNickname(dev.handle, str_name);
											dialog.dismiss();
										} else
											AlertToast.showAlert(SystemSettingsActivity.this,getString(R.string.sys_settings_nickname_desp));
									}
								}).setNegativeButton(getString(R.string.common_cancle), null).show();
			}
		}
	}

	@OnClick({ R.id.ChangePwd })
	protected void ChangePwd(View v) {
		if (DevInfo.checkLoginType(handle, SystemSettingsActivity.this,getBaseContext())) {
			getDevIndo();
			if (dev != null) {
				// The device handle and dev_pwd set to true go to the password screen in one
				// bundle.
				Intent intent = new Intent(SystemSettingsActivity.this, PhoneChangePwdActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("handle", dev.handle);
				bundle.putBoolean("dev_pwd", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}


	@OnClick({ R.id.rel_diy })
	public void onClickSystemDiy(View v) {
		Intent it = new Intent();
		// Passes this screen's handle on, which SystemDiyActivity uses to look up dev.
		it.putExtra("handle", handle);
		it.setClass(SystemSettingsActivity.this, SystemDiyActivity.class);
		startActivity(it);
	}
	
	private void getDevIndo() {
		dev = CLib.DevLookup(handle);
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String.format("----Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("---Recv a Handle  mesage, event = " + event);
		// Events 4, 5 and 7 re-read dev, and 5 and 7 also show the password and nickname success
		// toasts. Events 6 and 8 show the matching failure toasts. Other events only reach the
		// base handler.
		switch (event) {
		case 4:
			getDevIndo();
			break;
		case 5:
			getDevIndo();
			AlertToast.showAlert(SystemSettingsActivity.this, getString(R.string.sys_settings_pwd_ok));
			break;
		case 6:
			AlertToast.showAlert(SystemSettingsActivity.this, getString(R.string.sys_settings_pwd_fail));
			break;
		case 7:
			getDevIndo();
			AlertToast.showAlert(SystemSettingsActivity.this, getString(R.string.sys_settings_nickname_ok));
			break;
		case 8:
			AlertToast.showAlert(SystemSettingsActivity.this,getString(R.string.sys_settings_nickname_fail));
			break;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
