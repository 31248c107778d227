/*
 * Second step of the one-key configuration wizard: it shows a prompt screen, keeps the device
 * serial passed in the intent and, on the next button, forwards that serial to the Wi-Fi entry
 * screen. It publishes itself in a static field so the last screen can close it. A second button
 * only opens an informational dialog whose OK button has no listener.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.view.dialog.CustomDialog;

/**
 *  一键配置第二步操作界面
 */
public class QuikConfigerTwo extends BaseActivity {
	
	private Bundle Extras;
	/**
	 * Static so QuikConfigerThree.stopCon can finish this screen. Set in onCreate, cleared when
	 * that instance is destroyed.
	 */
	public static QuikConfigerTwo qConfigerT = null;
	private long dev_sn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quik_configer_tow);
		setTitleVisibility(true);
		qConfigerT = this;
		setTitle(getString(R.string.quik_configer)+"-"+getString(R.string.quik_configer_pre));
		
		Extras = getIntent().getExtras();
		// Without extras dev_sn stays 0, and that 0 is passed on to the following screens.
		if(Extras != null)
		dev_sn = Extras.getLong("dev_sn",0);
		
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@OnClick(R.id.button_config_next)
	protected void toQuikTwoPage(View v){
		Intent it = new Intent(QuikConfigerTwo.this,QuikConfigerWifi.class);
		it.putExtra("dev_sn", dev_sn);
		QuikConfigerTwo.this.startActivity(it);
	}
	
	@OnClick(R.id.quik_no_voice)
	protected void noVoiceTip(View v)
	{
		 new CustomDialog(this).setTitle(getString(R.string.common_prompt))
		 	.setMessage(getString(R.string.quik_config_no_voice_cont))
		 	.setPositiveButton(getString(R.string.common_ok), null)
		 	.show();
		 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing only when the field still points here keeps a newer instance, set by its own
		// onCreate, from being dropped when an older one is destroyed.
		if (qConfigerT == this) {
			qConfigerT = null;
		}
		super.onDestroy();
	}

}
