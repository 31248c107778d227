/*
 * Adds a device to the current account from a serial number and password typed in or filled by a
 * barcode scan. The scan button starts CaptureActivity with request code 0, and onActivityResult
 * keeps only the digits, filling the serial field when exactly 12 remain. The confirm button calls
 * CLib.ClUserAddDev and, on success, returns the new device handle as "dev_handle" with RESULT_OK.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.OperResult;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.SnTextWatcher;

import java.util.regex.Pattern;

public class PhoneAddDeviceActivity extends BaseActivity {
	private Bundle Extras;
	private int handle = 0;
	@ViewInject(R.id.edit_adddevice_name)
	private EditText edt_username;
	@ViewInject(R.id.edit_adddevice_pwd)
	private EditText edt_password;

	@OnClick(R.id.btn_adddevice_scan)
	public void onClickBarCode(View v) {
		Intent intent = new Intent();
		intent.setClass(PhoneAddDeviceActivity.this, CaptureActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_adddevice);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			String scansn = Extras.getString("scansn");
			// A non-empty "scansn" extra prefills the serial field with the cursor at its end.
			if (scansn != null && !scansn.equals("")) {
				edt_username.setText(scansn);
				edt_username.setSelection(edt_username.getText().toString().length());
			}
		}
		setTitle(getString(R.string.phone_adddevice_title));
		// The watcher is attached after any prefill, so the prefilled text does not pass through
		// it.
		edt_username.addTextChangedListener(new SnTextWatcher());
	}

	@OnClick(R.id.btn_adddevice_ok)
	public void OnClickLogin(View v) {
		String username, password;
		// Spaces are stripped before the emptiness checks, so input made only of spaces counts as
		// empty.
		username = edt_username.getText().toString().replaceAll(" ", "");
		password = edt_password.getText().toString().replaceAll(" ", "");
		if (username.length() <= 0) {
			AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.info_login_username));
		} else if (password.length() <= 0) {
			AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.info_login_pwd));
		} else {
			OperResult opret = CLib.ClUserAddDev(handle, username, password);
			// Success needs ret 0 and out_data_type 1, with int_out taken as the device handle; a
			// nonzero ret shows the CLib error, while a null result or another output type shows
			// nothing.
			if (opret != null && opret.ret == 0 && opret.out_data_type == 1) {
				Intent intent = new Intent();
				intent.putExtra("dev_handle", opret.int_out);
				PhoneAddDeviceActivity.this.setResult(RESULT_OK, intent);
				PhoneAddDeviceActivity.this.finish();
				AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.phone_adddevice_ok));
				finish();
			} else if (opret != null && opret.ret != 0) {
				CLib.showRSErro(this, opret.ret);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			// 处理扫描结果（在界面上显示）
			String num = intent.getStringExtra("RESULT");
			String new_num = "";
			// Each character is tested on its own against the digit pattern; for example
			// "6201-2345 6789" becomes "620123456789", 12 digits, which is accepted and clears the
			// password field.
			Pattern p = Pattern.compile("[0-9]*");
			for (int i = 0; i < num.length(); i++) {
				if (p.matcher(num.charAt(i) + "").matches()) {
					new_num += (num.charAt(i) + "");
				}
			}
			if (new_num.length() == 12) {
				edt_username.setText(new_num);
				edt_username.setSelection(edt_username.getText().toString().length());
				edt_password.setText("");
			} else {
				AlertToast.showAlert(this, getString(R.string.scan_our_bar_code));
			}
		}

		return;
	}
}
