package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;

/**
 * 配置界面，该界面用于显示配置的时间和局域网内扫描到的设备
 */
public class QuikConfigerThree extends BaseActivity  {
	
	/**
	 * Extras may be null; dev_sn then stays 0.
	 */
	private Bundle Extras;
	
	@ViewInject(R.id.button_cancle_configer)
	Button cancle_butt;
	
	@ViewInject(R.id.configer_progressBar)
	ProgressBar config_pro;
	@ViewInject(R.id.text_lan_dev)
	TextView text_lan_dev;
	
	/**
	 * Set by stopCon and when the screen is left with back; stops the 120th tick from reporting completion after a cancel.
	 */
	protected boolean isCancle = false;
	private LanDevInfo lan_dev[];
	private String lan_dev_str ="";
	private long dev_sn;
	
	private LanDevInfo base_dev[];

	/**
	 * Each message sets the bar and, until the bar is full, schedules the next tick one second later,
	 * so ticks keep coming at about one per second.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			config_pro.setProgress(msg.arg1);
			if(msg.arg1 < 100)
				handler.postDelayed(updateProgress, 1000);
			
		}
	};
	
	/**
	 * Runs about 120 ticks, roughly two minutes. Progress is i*100/120, so i=60 gives 50 and i=120
	 * gives 100.
	 */
	Runnable updateProgress = new Runnable() {
		int i = 0;
		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			i = i+1;
			Message msg = handler.obtainMessage();
			msg.arg1 = i*100/120;
			handler.sendMessage(msg);
			
			// Only a run that was not cancelled stops smart config here and marks the button as
			// completed.
			if(i==120&&!isCancle){
				
				int ret = CLib.ClStopSmartConfig();
				Log.CLib.i(String.format("配置完成, ret=%d",ret));
				cancle_butt.setText(getString(R.string.quik_config_completed));
				AlertToast.showAlert(QuikConfigerThree.this, getString(R.string.quik_config_comp));
				handler.removeCallbacks(updateProgress);
				
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quik_configer_three);
		setTitleVisibility(true);
		// Keeps the screen on for the whole run.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setTitle(getString(R.string.quik_configing));
		Extras = getIntent().getExtras();
		if(Extras != null)
		{
			dev_sn = Extras.getLong("dev_sn",0);
	        Log.Annotation.e("configer_three  设备 Handle ： dev_sn = "+dev_sn);
		}
        
        // The first tick runs at once and sets the bar to 0 (1*100/120).
        handler.post(updateProgress);
        initBaseScanDevices(); 
	}

	private void initBaseScanDevices(){
		
		 // Devices already on the LAN when this screen opens; setLanDev skips them.
		 base_dev = CLib.ClGetProbeList();
		 if(base_dev != null)
		 {
			 for(int i=0;i<base_dev.length;i++)
			 {
			 }
		 }
	}
			
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@OnClick(R.id.button_cancle_configer)
	protected void stopConfiger(View v){
		
		stopCon();
	}

	/**
	 * Stops smart config and the pending ticks; isCancle keeps a tick already running from
	 * reporting completion.
	 */
	private void stopSending() {
		isCancle = true;
		CLib.ClStopSmartConfig();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Closes the whole wizard by its static references. An earlier screen whose reference is not set
	 * is skipped.
	 */
	protected void stopCon() {
		stopSending();
		
		if(QuikConfigerOne.qconfigOne != null)
			QuikConfigerOne.qconfigOne.finish();
		if(QuikConfigerTwo.qConfigerT != null)
			QuikConfigerTwo.qConfigerT.finish();
		if(QuikConfigerWifi.qConfigW != null)
			QuikConfigerWifi.qConfigW.finish();
		finish();
	}
	
	/**
	 * Returns true when the serial is NOT in the opening list, or when there is
	 * no list. It returns false for a device that was already present.
	 */
	private boolean isNewDevice(long t_devsn) {
		
		if(base_dev == null)
			return true;
		
		for(int i=0;i<base_dev.length;i++)
		 {
			if(t_devsn == base_dev[i].dev_sn)
				return false;
		 }
		
		return true;
	}

	protected void setLanDev() {
		
        lan_dev_str = "";
        lan_dev = CLib.ClGetProbeList();
		if(lan_dev != null)
		{
			for(int i=0;i<lan_dev.length;i++)
			{
				// Skip devices that were on the LAN before configuring began.
				if(!isNewDevice(lan_dev[i].dev_sn))
					continue;
				
				lan_dev_str += getString(R.string.slave_scan_dev)+"\n";
				// Seeing the target serial ends the wizard, even partway through the loop.
				if(dev_sn == lan_dev[i].dev_sn)
				{
					stopCon();
					AlertToast.showAlert(QuikConfigerThree.this, getString(R.string.quik_config_suc));
				}
				// Only run modes 1 and 2 get their serial listed.
				if(lan_dev[i].dev_run_mode == 1||lan_dev[i].dev_run_mode == 2)
				{
					lan_dev_str += lan_dev[i].dev_sn + "\n";
					
				}
				
			}
			text_lan_dev.setText(lan_dev_str);
		}
		
		// Nothing new was found, so the scanning text is shown.
		if(lan_dev_str.equals(""))
		{
			text_lan_dev.setText(getString(R.string.slave_in_scan));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onStop() {
		super.onStop();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	   System.out.println("exit");
	    	   stopSending();
    		   updateProgress = null;  
	       }
	       return super.onKeyDown(keyCode, event);
	   }
	@Override
	protected void onBackBtnClick() {
		System.out.println("back");
		stopSending();
		updateProgress = null;
	}
	@Override
	public void CallbackHandler(int event,int obj_handle,int result)
	{
		super.CallbackHandler(event, obj_handle, result);
		 switch(event)
		 {
		 // 设备推送通知，刷新局域网设备列表
		 case 901:
			 setLanDev();
			 break;
		default:
			
			break;
		 }

	}
}
