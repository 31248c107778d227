/*
 * Shows one pending bind request and lets the account owner approve or reject it. `onCreate`
 * copies the request's fields from the Intent extras into a `BindPhoneItem`, and `initView`
 * renders it. Each button sends `ClUserBindPhoneOperation` with the request's UUID and an accept
 * or deny action. `CallbackHandler` closes the page on event 0 or on a successful event 22 result.
 * It shows a dialog when event 22 reports error 7.
 */
package com.galmevo.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.BindPhoneItem;
import com.ixnezo.clib.BindPhoneResult;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class BindPhoneInforActivity extends BaseActivity{
	@ViewInject(R.id.text_phone_name)
	TextView text_phone_name;
	@ViewInject(R.id.text_phone_modle)
	TextView text_phone_modle;
	@ViewInject(R.id.text_time)
	TextView text_time;
	@ViewInject(R.id.text_mesg)
	TextView text_mesg;
	@ViewInject(R.id.text_phone_number)
	TextView text_phone_number;
	@ViewInject(R.id.button_reject)
	Button button_reject;
	@ViewInject(R.id.button_approve)
	Button button_approve;
	private Bundle Extras;
	/**
	 * Filled only in `onCreate` when extras exist; both buttons read `bind_uuid` from it.
	 */
	BindPhoneItem bind_info ;
	int handle;
	int login_type;
	@OnClick (R.id.button_approve)
	public void onClickApprove(View v)
	{
		// `ret` is only logged; the page closes only when a later callback arrives.
		int ret= CLib.ClUserBindPhoneOperation(handle, BindPhone.BIND_PHONE_ACCEPT,bind_info.bind_uuid.trim());
		Log.CLib.i(String.format("允许操作： ret=%d, handle=0x%08x, action=%d", ret, handle, BindPhone.BIND_PHONE_ACCEPT));
	}

	@OnClick (R.id.button_reject)
	public void onClickReject(View v)
	{
		int ret = CLib.ClUserBindPhoneOperation(handle, BindPhone.BIND_PHONE_DENY,bind_info.bind_uuid.trim());
		Log.CLib.i(String.format("拒绝操作： ret=%d, handle=0x%08x, action=%d", ret, handle, BindPhone.BIND_PHONE_DENY));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone_operation);
		setTitleVisibility(true);
		setTitle(getString(R.string.bind_apply_op));
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			bind_info = new BindPhoneItem();
			// Each of the six string extras must be present, since each is trimmed straight away.
			bind_info.bind_message = Extras.getString("bind_message").trim();
			bind_info.bind_name = Extras.getString("bind_name").trim();
			bind_info.bind_uuid = Extras.getString("bind_uuid").trim();
			bind_info.phone_model = Extras.getString("phone_model").trim();
			bind_info.phone_number = Extras.getString("phone_number").trim();
			bind_info.timestamp = Extras.getString("timestamp").trim();
		}
		initView();
    }
	
	private void initView(){
		text_phone_name.setText(bind_info.bind_name);
		text_phone_modle.setText(bind_info.phone_model);
		text_time.setText(getString(R.string.bind_apply_time) + bind_info.timestamp);
		text_mesg.setText(getString(R.string.bind_decs) + bind_info.bind_message);
		// Because the number was trimmed in `onCreate`, a whitespace-only number also hides the
		// row.
		if(bind_info.phone_number.equals("")){
			text_phone_number.setVisibility(View.GONE);
		}else{
			text_phone_number.setText(getString(R.string.phone_number) + bind_info.phone_number);
		}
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
	public void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
			// Event 0 closes the page with a success toast, whatever operation triggered it.
			case 0:
				AlertToast.showAlert(this, getString(R.string.common_success));
				finish();
				break;
			case 22:
				// The result is fetched by `handle`, not by the callback's `obj_handle`.
				BindPhoneResult result = CLib.ClUserGetBindPhoneOpResult(handle);
				if(result!=null){
					Log.CLib.i(String.format("操作返回值： err_code=%d", result.err_code));
				}
				// With no result, nothing happens and the page stays open.
				if(result == null){
					break;
				}
				// error 7: the phone has already been bound
				if(result.err_code == 7){
					// Builds three lines from the result's name, message and timestamp, each after
					// its label string.
					String msg = new StringBuilder(getString(R.string.bind_apply_name)).append(result.bind_name).append("\n")
				          .append(getString(R.string.bind_decs)).append(result.bind_message).append("\n")
				          .append(getString(R.string.bind_apply_time)).append(result.timestamp).toString();
 					new CustomDialog(this)
					.setTitle(getString(R.string.bind_done))
					.setMessage(msg)
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(CustomDialogInterface dialog,
										int which, CharSequence item) {
									dialog.dismiss();
									finish();
								}
					}).show();
				}else if(result.err_code == 0){
					AlertToast.showAlert(this, getString(R.string.common_success));
					finish();
				}
				break;
		}
	}

	@Override
	public void onStop(){
		super.onStop();
	}
}
