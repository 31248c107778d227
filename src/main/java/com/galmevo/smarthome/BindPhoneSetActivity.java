/*
 * Shows and changes the account's `allow_normal` bind setting through a checkbox. `onResume`
 * queries the bind list, and event 21 copies `allow_normal` into the checkbox. Tapping the row
 * sends the checkbox's current state with `ClUserBindPhoneAllowNormal`. Events 0 and 4 query again
 * so the checkbox follows the stored value.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;

public class BindPhoneSetActivity extends BaseActivity {
	@ViewInject (R.id.login_set_checkBox)
	CheckBox login_set_checkBox;
	private Bundle Extras;
	int handle;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_set);
		setTitleVisibility(true);
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		// Ends with the title hidden, overriding the earlier `true`.
		setTitleVisibility(false);
    }
	private void initData(){
		BindPhone bind_phone =  CLib.ClUserGetBindPhoneList(handle);
		// Without a list the checkbox keeps its current state.
		if (bind_phone == null) {
			return;
		}
		login_set_checkBox.setChecked(bind_phone.allow_normal);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Opens the video timer list for the given handle.
	 */
	protected void toVideoTimerPage(int handle){
		Intent it = new Intent();
		it.setClass(BindPhoneSetActivity.this, VideoTimerListActivity.class);
		it.putExtra("handle", handle);
		startActivity(it);
	}
	@Override
	protected void onResume() {
		super.onResume();
		CLib.ClUserBindPhoneQuery(handle);
	}

	@OnClick (R.id.RelativeLayout_login)
	public void turn_allow(View v)
	{
		// The immediate return code picks the success or failure toast; a later event 0 also shows
		// a success toast and triggers a fresh query.
		int ret = CLib.ClUserBindPhoneAllowNormal(handle,login_set_checkBox.isChecked());
		if(ret == 0){
			AlertToast.showAlert(this, getString(R.string.common_success));
		}else{
			AlertToast.showAlert(this, getString(R.string.common_fail));
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle)
	{
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
			case 0:
				AlertToast.showAlert(this, getString(R.string.common_success));
				// falls through to query the list again
			case 4:		
				CLib.ClUserBindPhoneQuery(handle);
				break;
			// Event 21 means the queried list can be read, so the checkbox is refreshed from it.
			case 21:		
				initData();
				break;
		}
	}

	@Override
	public void  onStop(){
		super.onStop();
	}



}
