/*
 * Shows the phone-binding tip screen. onCreate reads handle and login_type from the intent. When
 * the login type is DevInfo.LT_UNBIND, the texts switch to the unbind wording. The apply button
 * opens BindPhoneApplytActivity with handle, login_type and is_login=true, then closes this
 * screen.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Log;

public class BindPhoneTipActivity extends BaseActivity {
	@ViewInject(R.id.button_apply) Button button_approve;
	@ViewInject(R.id.text_bind_dec) TextView text_bind_dec; 
	@ViewInject(R.id.text_bind_sta) TextView text_bind_sta;
	/**
	 * Finishing after the launch takes this tip off the back stack, so Back does not return to it.
	 */
	@OnClick(R.id.button_apply)
	 public void applyBind(View v) {
	 Intent it = new Intent(this, BindPhoneApplytActivity.class);
	 it.putExtra("handle", handle);
	 it.putExtra("login_type", login_type);
	 it.putExtra("is_login", true);
	 startActivity(it);
	 this.finish();
	 }
	private Bundle Extras;
	 int handle;
	 int login_type;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bind_tip);
		setTitleVisibility(true);
		this.setTitle(this.getString(R.string.bind_phone));
		Extras = this.getIntent().getExtras();
		// Without extras both handle and login_type stay 0, and 0 is passed on by applyBind.
		if (Extras != null) {
			 handle = Extras.getInt("handle", 0);
			 login_type = Extras.getInt("login_type", 0);
		 }
		initView();
	}
	private void initView() {		 
		 // For any other login type, the texts from the bind_tip layout stay unchanged.
		 if(login_type == DevInfo.LT_UNBIND){
			 text_bind_sta.setText(this.getString(R.string.unbind_phone));
			 text_bind_dec.setText(this.getString(R.string.unbind_phone_dec));
			 button_approve.setText(this.getString(R.string.apply_bind));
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
		// Logs the event, with the object handle in hex, before passing it to the base handler.
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event,obj_handle,callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
	}
	@Override
	public void onStop() {
		super.onStop();		
	}

}
