/*
 * Sets up the process. It binds and starts CLibService, converts old config data, creates the main
 * database, applies the saved language and starts a traffic-logging timer. setisAppActive(false)
 * saves the current traffic totals and per-entry details as a baseline. The timer task then
 * reports background traffic as the difference from that baseline. The baseline fields are written
 * by the caller's thread and read by the timer thread.
 */
package com.galmevo.smarthome;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.TrafficStat;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.utils.TimeUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CLibApplication extends Application {
	private CLibService.CLibBinder binder;
	private Intent clib_intent;
	/**
	 * Only stores the binder. A disconnect leaves the last binder in place.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			binder = (CLibService.CLibBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private boolean isAppActive;
	
	public boolean getisAppActive(){
		return isAppActive;
	}
	/**
	 * Going inactive resets the background window. Going active only sets the flag, and the old
	 * baseline values are kept.
	 */
	public void setisAppActive(boolean active){
		if(!active){
			TrafficStat Stat;
			Stat = CLib.ClGetTrafficStat(false);	
			
			// If the library returns no totals, the previous byte baselines stay in place.
			if(Stat != null){
				Background_tx_bytes_base = Stat.tx_bytes;
				Background_rx_bytes_base = Stat.rx_bytes;
			}
			
			Background_tx_bytes = 0;
			Background_rx_bytes = 0;
			BackgroundTrafficStatStartTime = System.currentTimeMillis();
			
			// The per-entry ranking in the timer runs only once this is non-null and the same
			// length as the current details. So nothing is ranked before the first switch to
			// background.
			Background_Stat_bases = CLib.ClGetTrafficStatDetails(false);
		}
		isAppActive = active;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		isAppActive = true;

		clib_intent = new Intent(getApplicationContext(),
				com.galmevo.smarthome.CLibService.class);
		startCLibService();

		Config.getInstance(this).DataConversionForOldVersion();
		SQLiteHelper.getInstance().create_main_db(this);
		setDefLanguage();
		StartTrafficStat();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The host ends the app here (a device never calls it): its statistics end with it
		if (TrafficStatTimer != null)
			TrafficStatTimer.cancel();
	}

	private void startCLibService() {
		// Binding with BIND_AUTO_CREATE creates the service. startService also keeps it running
		// after the binding ends.
		this.bindService(clib_intent, conn, Context.BIND_AUTO_CREATE);
		startService(clib_intent);// 啟動服務
	}

	public void setDefLanguage() {
		// Only "en" selects English; any other stored value selects Chinese.
		if (Config.getInstance(this).getLanguage().equals("en")) {
			Locale myLocale = new Locale("en");
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getApplicationContext().getResources().updateConfiguration(config, null);
		}else{
			Locale myLocale = new Locale("zh");
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getApplicationContext().getResources().updateConfiguration(config, null);
		}
	}

	// Traffic stat
	private Timer TrafficStatTimer;
	private long TrafficStatStartTime; // ms
	private long BackgroundTrafficStatStartTime; // ms
	
	private long Background_tx_bytes;
	private long Background_rx_bytes;
	
	private long Background_tx_bytes_base;
	private long Background_rx_bytes_base;
	
	TrafficStat[] Background_Stat_bases;

	/**
	 * Cancels any earlier timer so that only one logging task exists. It then turns on library
	 * counting and runs the task at once and every 30 000 ms after that.
	 */
	private void StartTrafficStat() {
		if (TrafficStatTimer != null) {
			TrafficStatTimer.cancel();
			TrafficStatTimer = null;
		}
		TrafficStatTimer = new Timer();
		CLib.ClSetTrafficStatEnable(true);
		TrafficStatStartTime = System.currentTimeMillis();
		TrafficStatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TrafficStat Stat;
				Stat = CLib.ClGetTrafficStat(false);
				
				long time_now = System.currentTimeMillis();
				// Whole seconds since counting began; for example, 90 500 ms gives 90.
				int Statistical_time = (int)((time_now - TrafficStatStartTime)/1000);
				
				Log.CLib.e(TimeUtils.durationFormatSecond(getApplicationContext(), Statistical_time) + ", " + Statistical_time + getString(R.string.timeformat_second));
				// The library may give no total, as setisAppActive also allows; the totals and the
				// background window are then skipped and the details below still run.
				if(Stat != null){
					Log.CLib.e("tx_bytes: " + Stat.tx_bytes);
					Log.CLib.e("rx_bytes: " + Stat.rx_bytes);
					Log.CLib.e("tx_pkts: " + Stat.tx_pkts);
					Log.CLib.e("rx_pkts: " + Stat.rx_pkts);


					// The rate is 0 when less than a second has passed, to avoid dividing by zero.
					// For example, 1 800 bytes over 90 s gives 30.00.
					Log.CLib.e("tx_bytes per second: " + String.format("%.2f", Statistical_time > 0 ? (float)Stat.tx_bytes/(float)Statistical_time : 0f) + " Byte/s");
					Log.CLib.e("rx_bytes per second: " + String.format("%.2f", Statistical_time > 0 ? (float)Stat.rx_bytes/(float)Statistical_time : 0f) + " Byte/s");
				
					if(!isAppActive){		//APP后台运行时 流量统计
						// The time is measured again from the moment the app last went inactive.
						Statistical_time = (int)((time_now - BackgroundTrafficStatStartTime)/1000);
						// The difference from the saved baseline. For example, with a base of 1
						// 000 and a total of 4 000, this gives 3 000.
						Background_tx_bytes = Stat.tx_bytes - Background_tx_bytes_base;
						Background_rx_bytes = Stat.rx_bytes - Background_rx_bytes_base;

						Log.CLib.e("Background " + TimeUtils.durationFormatSecond(getApplicationContext(), Statistical_time) + ", " + Statistical_time + getString(R.string.timeformat_second));
						Log.CLib.e("Background tx_bytes: " + Background_tx_bytes);
						Log.CLib.e("Background rx_bytes: " + Background_rx_bytes);
						Log.CLib.e("Background tx_bytes per second: " + String.format("%.2f", Statistical_time > 0 ? (float)Background_tx_bytes/(float)Statistical_time : 0f) + " Byte/s");
						Log.CLib.e("Background rx_bytes per second: " + String.format("%.2f", Statistical_time > 0 ? (float)Background_rx_bytes/(float)Statistical_time : 0f) + " Byte/s");
					}
				}
				
				TrafficStat[] Stats;
				Stats = CLib.ClGetTrafficStatDetails(false);
				//log traffic most
				if(Background_Stat_bases != null && Stats != null && Background_Stat_bases.length == Stats.length){
					long t1=0,t2=0,t3=0,r1=0,r2=0,r3=0;	//traffic most
					long tp1=0,tp2=0,tp3=0,rp1=0,rp2=0,rp3=0;	//traffic packet most
					long idx_t1=0,idx_t2=0,idx_t3=0,idx_r1=0,idx_r2=0,idx_r3=0;	//traffic most, index
					long idx_tp1=0,idx_tp2=0,idx_tp3=0,idx_rp1=0,idx_rp2=0,idx_rp3=0;	//traffic packet most, index
					TrafficStat Stat_now, Stat_base;
					for(int i=0; i<Stats.length; i++){
						Stat_now = Stats[i];
						Stat_base = Background_Stat_bases[i];
						if(Stat_now != null && Stat_base != null){
							// Each entry is turned into its difference from the baseline, in place
							// in the array just returned.
							Stat_now.tx_bytes = Stat_now.tx_bytes - Stat_base.tx_bytes;
							Stat_now.rx_bytes = Stat_now.rx_bytes - Stat_base.rx_bytes;
							Stat_now.tx_pkts = Stat_now.tx_pkts - Stat_base.tx_pkts;
							Stat_now.rx_pkts = Stat_now.rx_pkts - Stat_base.rx_pkts;
			
							// Each incoming value is compared against slot 1, then 2, then 3, and
							// stored in the first slot it beats. A value that beats slot 1 does
							// not push the old value down. For example, 5 then 9 leaves t1=9 and
							// t2=0. Values of 0 or less never enter any slot.
							if(Stat_now.tx_bytes > t1){
								t1 = Stat_now.tx_bytes;
								idx_t1 = i;
							}else if(Stat_now.tx_bytes > t2){
								t2 = Stat_now.tx_bytes;
								idx_t2 = i;
							}else if(Stat_now.tx_bytes > t3){
								t3 = Stat_now.tx_bytes;
								idx_t3 = i;
							}
							
							if(Stat_now.rx_bytes > r1){
								r1 = Stat_now.rx_bytes;
								idx_r1 = i;
							}else if(Stat_now.rx_bytes > r2){
								r2 = Stat_now.rx_bytes;
								idx_r2 = i;
							}else if(Stat_now.rx_bytes > r3){
								r3 = Stat_now.rx_bytes;
								idx_r3 = i;
							}
							
							if(Stat_now.tx_pkts > tp1){
								tp1 = Stat_now.tx_pkts;
								idx_tp1 = i;
							}else if(Stat_now.tx_pkts > tp2){
								tp2 = Stat_now.tx_pkts;
								idx_tp2 = i;
							}else if(Stat_now.tx_pkts > tp3){
								tp3 = Stat_now.tx_pkts;
								idx_tp3 = i;
							}
							
							if(Stat_now.rx_pkts > rp1){
								rp1 = Stat_now.rx_pkts;
								idx_rp1 = i;
							}else if(Stat_now.rx_pkts > rp2){
								rp2 = Stat_now.rx_pkts;
								idx_rp2 = i;
							}else if(Stat_now.rx_pkts > rp3){
								rp3 = Stat_now.rx_pkts;
								idx_rp3 = i;
							}
						}
					}
					// When no entry beats a slot, its value and index both stay 0, the same index
					// as entry 0.
					Log.CLib.e("tx_bytes第一: " + t1 + ", index = " + idx_t1);
					Log.CLib.e("tx_bytes第二: " + t2 + ", index = " + idx_t2); 
					Log.CLib.e("tx_bytes第三: " + t3 + ", index = " + idx_t3);
					
					Log.CLib.e("rx_bytes第一: " + r1 + ", index = " + idx_r1);
					Log.CLib.e("rx_bytes第二: " + r2 + ", index = " + idx_r2); 
					Log.CLib.e("rx_bytes第三: " + r3 + ", index = " + idx_r3);
					
					Log.CLib.e("tx_pkts第一: " + tp1 + ", index = " + idx_tp1);
					Log.CLib.e("tx_pkts第二: " + tp2 + ", index = " + idx_tp2);
					Log.CLib.e("tx_pkts第三: " + tp3 + ", index = " + idx_tp3);
					
					Log.CLib.e("rx_pkts第一: " + rp1 + ", index = " + idx_rp1);
					Log.CLib.e("rx_pkts第二: " + rp2 + ", index = " + idx_rp2);
					Log.CLib.e("rx_pkts第三: " + rp3 + ", index = " + idx_rp3);
				}
				// Marks the end of one 30-second report in the log.
				Log.CLib.e("---------------------------");
			}
		}, 0, 30 * 1000); // delay:ms
	}
}
