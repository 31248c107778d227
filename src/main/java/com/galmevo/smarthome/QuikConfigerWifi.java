/*
 * Collects the Wi-Fi network name and password, starts smart config through CLib and, when that
 * returns 0, opens QuikConfigerThree with the same device serial. onStart checks the active
 * network each time the screen becomes visible: on Wi-Fi it fills the SSID field from the current
 * connection, otherwise it shows an alert and closes. The instance is published in a static field
 * so the final screen can finish it.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.WifiConnect;
import com.ixnezo.view.AlertToast;

/**
 * 一键配置：输入无线网络名称和密码，发送配置信息
 */
public class QuikConfigerWifi extends BaseActivity {

	@ViewInject(R.id.editText_ssid_pwd)
	TextView texv_pwd;
	@ViewInject(R.id.editText_ssid)
	TextView  texv_ssid;
	/**
	 * Static so QuikConfigerThree.stopCon can finish this screen. Set in onCreate, cleared when
	 * that instance is destroyed.
	 */
	public static QuikConfigerWifi qConfigW = null;
	
	private Bundle Extras;
	private long dev_sn;
	private String wifi_ssid;
	
	private WifiConnect wifiConnect;
	private ConnectivityManager cm;
	private NetworkInfo net_info;
	
	private int ConnectivityType ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quik_configer_page);
		setTitleVisibility(true);
        qConfigW = this;
        setTitle(getString(R.string.quik_configer)+"-"+getString(R.string.quik_config_begin));
        
        Extras = getIntent().getExtras();
        if(Extras != null)
        dev_sn = Extras.getLong("dev_sn",0);
        
        wifiConnect = new WifiConnect(this);
		cm =(ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// getActiveNetworkInfo gives null when no network is active; that case is mapped to 0
		// below, which is not TYPE_WIFI, so it takes the alert branch.
		net_info = cm.getActiveNetworkInfo();
		
		if(net_info==null)
		{
			ConnectivityType = 0;
		}
		else
		{
			ConnectivityType = net_info.getType();
		}
		
		// Because this runs in onStart, the SSID field is refilled from the current connection
		// whenever the screen is shown again.
		if(ConnectivityType == ConnectivityManager.TYPE_WIFI)
		{
			wifi_ssid = wifiConnect.getSSID();
			texv_ssid.setText(wifi_ssid);
		}
		else
		{
			AlertToast.showAlert(this, getString(R.string.quik_no_wifi));
			finish();
		}
		
	}
	
	@OnClick(R.id.button_config_next2)
	protected void toQuikTwoPage(View v){
		
		String pwd = texv_pwd.getText().toString();
        String ssid = texv_ssid.getText().toString();
        
        // Only the SSID is checked; an empty password is passed to ClStartSmartConfig unchanged.
        if(ssid.equals(""))
        {
        	AlertToast.showAlert(this,getString(R.string.quik_config_null_ssid));
        }
        else
        {
	        int ret = CLib.ClStartSmartConfig(ssid, pwd);
	        // Any nonzero result shows the failure alert and stays on this screen, so the user can
	        // try again.
	        if(ret==0)
	        {
	        	Log.CLib.i("配置信息发送成功： ret = "+ret);
	        	
	        	Intent it = new Intent(QuikConfigerWifi.this,QuikConfigerThree.class);
	        	// dev_sn is 0 when this screen got no extras.
	        	it.putExtra("dev_sn", dev_sn);
	        	QuikConfigerWifi.this.startActivity(it);
	        	
	        }
	        else
	        {
	        	AlertToast.showAlert(this, getString(R.string.quik_confige_fail));
	        	
	        }
        }
        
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
		// Only cleared while it still points to this instance, so a newer screen's reference
		// survives an older one being destroyed.
		if (qConfigW == this) {
			qConfigW = null;
		}
		super.onDestroy();
	}
	
}
