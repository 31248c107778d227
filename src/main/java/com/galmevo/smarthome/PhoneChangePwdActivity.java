/*
 * Changes the password of the user whose handle comes in the extras. The button checks in order
 * that the new password differs from the old one, that the confirmation matches, and that
 * CLib.ClUserSamePassword accepts the old one; only then does it call ClUserModifyPassword. The
 * "dev_pwd" extra only picks the title, and CallbackHandler turns CLib events 5 to 8 into toasts.
 */
package com.galmevo.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;

public class PhoneChangePwdActivity extends BaseActivity {
	private int handle = 0;
	private Bundle Extras;
	@ViewInject(R.id.edit_changepwd_input1)
	EditText edit_old;
	@ViewInject(R.id.edit_changepwd_input2)
	EditText edit_new;
	@ViewInject(R.id.edit_changepwd_input3)
	EditText confirm;
	@ViewInject(R.id.btn_changepwd_ok)
	Button BtnOk;

	@OnClick(R.id.btn_changepwd_ok)
	public void ChangePwdClick(View v) {
		String str_old = edit_old.getText().toString();
		String str_new = edit_new.getText().toString();
		String str_confirm = confirm.getText().toString();
		if (str_old.equals(str_new)) {
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.info_changepwd_same));
		} else if (!str_confirm.equals(str_new)) {
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.info_changepwd_notsame));
		} else if (CLib.ClUserSamePassword(handle, str_old) != true) {
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.info_changepwd_errold));
		} else {
			// On 0 the user is looked up again and written to the local database before finishing,
			// and the write is skipped if the lookup fails; any other code is shown through
			// showRSErro and the screen stays open.
			int ret = CLib.ClUserModifyPassword(this.handle, str_new);
			if (ret == 0) {
				UserInfo user = CLib.UserLookup(handle);
				if (user != null) {
					// 更新数据库用户信息
					SQLiteUtils.update_or_insert_user(PhoneChangePwdActivity.this, user, true, user.getUserType());
				}
				finish();
			} else {
				CLib.showRSErro(this, ret);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_change_pwd);
		boolean dev_pwd = false;

		Extras = getIntent().getExtras();
		if (Extras != null) {
			this.handle = Extras.getInt("handle", 0);
			dev_pwd = Extras.getBoolean("dev_pwd", false);
		}
		// Both titles lead to the same change flow.
		if (dev_pwd) {
			setTitle(getString(R.string.sys_settings_pwd));
		} else {
			setTitle(getString(R.string.phone_more_modpwd));
		}

	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String.format("----Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event,
				obj_handle, callback_handle));
		// The base handler runs first; then events 5 and 6 report password success or failure, 7
		// and 8 report nickname success or failure, and all other events are ignored.
		super.CallbackHandler(event, obj_handle, callback_handle);

		Log.Annotation.e("---Recv a Handle  mesage, event = " + event);

		switch (event) {
		case 5:
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.sys_settings_pwd_ok));
			break;
		case 6:
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.sys_settings_pwd_fail));
			break;
		case 7:
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.sys_settings_nickname_ok));
			break;
		case 8:
			AlertToast.showAlert(PhoneChangePwdActivity.this, getString(R.string.sys_settings_nickname_fail));
			break;
		default:
			break;
		}
	}
}
