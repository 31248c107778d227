/*
 * A foreground Android service that starts the native CLib library, takes its events through a
 * Handler, and starts device probing. Each event message carries "event", "obj_handle" and
 * "err_no" in its Bundle. An alarm event (503) that arrives while the app is not in the foreground
 * is written to SQLite and Config and shown as a status-bar notification. Every other event, and
 * 503 while in the foreground, goes through CallbackHandler. CallbackHandler refreshes the cached
 * user list or alarm logs and then passes the same three values on to CLib.ServiceHandler. The
 * notification builder is kept across alarms and shared with the update path.
 */
package com.galmevo.smarthome;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.AlarmMsgList;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.utils.config.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.util.List;

@TargetApi(14)
public class CLibService extends Service {
	
	private NotificationManager mNotificationManager = null;
	/**
	 * The last notification built; on API below 15 it is reused and updated by later alarms.
	 */
	private Notification mNotification = null;
	/**
	 * Builder kept between alarms on API 15 and above; it stays null until the first alarm
	 * notification is built.
	 */
	private android.app.Notification.Builder NewBuilder = null;
	private CLibBinder binder = new CLibBinder();
	private Config ConfigUtils = null;
	private SQLiteHelper SQLiteUtils = null;

    @Override
    public void onCreate() {
        super.onCreate(); 
        Log.Activity.d( "CLibService " + "onCreate");
        setHandler();
        // Runs the service in the foreground with id 1 and an empty Notification.
        startForeground(1, new Notification());
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
 		SQLiteUtils = SQLiteHelper.getInstance();
   		ConfigUtils = Config.getInstance(this);

        // 屏幕监听
   		setScreenListener();
        
        // 读取配置
        ConfigManager c = new ConfigManager(this);
        c.ReadConfig();

        // 初始化
        try {
			// If UTF-8 encoding throws, only the stack trace is printed, and the calls below still
			// run.
			CLib.ClInit(Timer.getZone(), 0, DevInfo.getUUID().getBytes("utf-8"), "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        ConfigUtils.setCLibInfo(CLib.ClGetInfo());
        
        // 开始搜索设备
        CLib.ClStartProbeDevices();
    } 

	@Override
	public IBinder onBind(Intent intent) {
		// CLibBinder declares no members, so a bound client only receives this instance.
		return binder;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.Activity.d( "service onDestroy...");
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
    }
    
	public class CLibBinder extends Binder{
    	//预留
    }
    /**
     * Installs the callback handler in CLib; onCreate calls this before ClInit and probing start.
     */
    private void setHandler(){
    	CLib.handler = this.CLibHandler;
    }
    
    /**
     * Keys missing from the Bundle read as 0, so a message without data is treated as event 0.
     */
    private Handler CLibHandler = new Handler(new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			int event = b.getInt("event");
			int obj_handle = b.getInt("obj_handle");
			int err_no = b.getInt("err_no");
			Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, err_no=%d", event, obj_handle, err_no));
			// In the foreground, an alarm event takes the normal path so that listeners behind
			// ServiceHandler see it. Otherwise it is only recorded and notified here.
			if(event == 503){
				if(isAppOnForeground()){
					CallbackHandler(event, obj_handle, err_no);
				}
				else{
					// CLib 层回调时，更新配置文件和数据库,无需访问网关，只需将数据纪录下就行
					AlarmMsgList msg_list = CLib.ClGetAlarmMsg(obj_handle);
					if(msg_list != null){
						AlarmMsg[] log_list = msg_list.msg;
						if(log_list != null){
							// 更新 UnreadLogs
							DevInfo dev = CLib.DevLookup(obj_handle);
							if (dev != null) {
								// The unread count grows by the batch size; for example, 3 cached
								// plus a batch of 2 gives 5.
								dev.unreadLogs += log_list.length;
							}
							SQLiteUtils.insertLogs(CLibService.this, msg_list.dev_sn, log_list);
							// Stores the uuid of the last message in the batch, or 0 for an empty
							// batch. Later calls to ClUserSetNotifyExpect ask for this value plus
							// 1.
							int uuid = log_list.length > 0 ? log_list[log_list.length-1].alarm_uuid : 0;
							ConfigUtils.setLogsMaxUUID(msg_list.dev_sn, uuid);
						}
						// Also called when the message array is null; createAlarmNotification
						// checks this itself and then does nothing.
						createAlarmNotification(msg_list);
					}
				}
			}
			else
				CallbackHandler(event, obj_handle, err_no);
					
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
    });
    
    private void setScreenListener(){
        // The listener callbacks only print the screen state to standard output.
        ScreenListener l = new ScreenListener(this);
        l.begin(new ScreenListener.ScreenStateListener() {
			
			@Override
			public void onUserPresent() {
				System.out.println( "onUserPresent");
			}
			
			@Override
			public void onScreenOn() {
				System.out.println( "onScreenOn");
			}
			
			@Override
			public void onScreenOff() {
				System.out.println( "onScreenOff");
			}
		});
    }
    
	/**
	 * 程序是否在前台运行
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// A process counts as this app only when its name equals the package name exactly, so
		// processes with a suffix in their name are not matched.
		String packageName = getApplicationContext().getPackageName();
	
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		
		// Returns false when the system supplies no process list.
		if (appProcesses == null)
			return false;
		
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * Does nothing for a null or empty list or for a serial number CLib does not know. The title
	 * replaces each "X" in the string resource with the running unread total. The text and time
	 * come from the first message in the batch. Id 123 means each alarm replaces the previous
	 * notification.
	 */
	private void createAlarmNotification(AlarmMsgList msg_list){
		if(msg_list != null && msg_list.msg != null && msg_list.msg.length > 0){
			DevInfo dev = CLib.DevLookup(msg_list.dev_sn);
			if(dev == null)
				return;
			AlarmMsg log = msg_list.msg[0];
			int count = msg_list.msg.length;
			// The counter grows by the whole batch, so a batch of 3 after 2 unread shows 5.
			ConfigUtils.addUnreadPush(count);
	        // The first alarm builds the notification, and later alarms only update its texts, time
	        // and the intent that a tap opens. API 15 and above reuses the builder, and lower
	        // versions reuse the Notification.
	        if( (Build.VERSION.SDK_INT < 15 && mNotification != null) || (Build.VERSION.SDK_INT >= 15 && NewBuilder != null) ) {
	        	Intent intent=new Intent();
        			Bundle bundle = new Bundle();
        			bundle.putInt("unread_logs", ConfigUtils.getUnreadPush());
        			bundle.putInt("handle", dev.handle);
        			bundle.putString("class", AlarmLogDetailListActivity.class.getName());
        			intent.putExtras(bundle);
        			intent.setClass(this, BridgeActivity.class);
        			
        			// Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent,
        			// so a tap delivers the newest unread count and handle.
        			PendingIntent contentInten=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        			
	        	if(Build.VERSION.SDK_INT < 15){
	        		mNotification.setLatestEventInfo(this
	        				, getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush())
	        				, log.alarm_msg
	        				, contentInten
	        				);
		        	// alarm_time is in seconds; 1000L makes the product a long in milliseconds, so
		        	// large values do not overflow int.
		        	mNotification.when = log.alarm_time * 1000L;
		        	mNotification.number = ConfigUtils.getUnreadPush();
	        	}
	        	else{
	        		NewBuilder.setContentTitle(getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush()));
	        		NewBuilder.setContentText(log.alarm_msg);
	        		NewBuilder.setWhen(log.alarm_time*1000L);
	        		NewBuilder.setNumber(ConfigUtils.getUnreadPush());
	        		NewBuilder.setContentIntent(contentInten);
	        		mNotification = NewBuilder.getNotification();
	        	}
	        }
	        else{
	        	Intent intent=new Intent();
        			Bundle bundle = new Bundle();
        			bundle.putInt("unread_logs", ConfigUtils.getUnreadPush());
        			bundle.putInt("handle", dev.handle);
        			bundle.putString("class", AlarmLogDetailListActivity.class.getName());
        			intent.putExtras(bundle);
        			intent.setClass(this, BridgeActivity.class);
        			
        			PendingIntent contentInten=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		        	if(Build.VERSION.SDK_INT < 15){
				        int icon = R.drawable.ic_launcher;  // icon from resources
				        CharSequence tickerText = getString(R.string.safe_push_unread_log_title);              // 状态栏显示的通知文本提示  
				        long when = log.alarm_time*1000L;  
        
			        	mNotification = new Notification(icon, tickerText, when);
		        	
			        	mNotification.number = ConfigUtils.getUnreadPush();
    		
			        	mNotification.setLatestEventInfo(this
		        				, getString(R.string.safe_push_unread_log_remind).replaceAll("X", ""+ConfigUtils.getUnreadPush())
		        				, log.alarm_msg
		        				, contentInten
		        				);
			        }
			        else{
			        	NewBuilder = new android.app.Notification.Builder(this);
			        	NewBuilder.setSmallIcon(R.drawable.ic_launcher).setTicker(getString(R.string.safe_push_unread_log_title))
			    		.setContentTitle(getString(R.string.safe_push_unread_log_remind).replaceAll("X", ""+ConfigUtils.getUnreadPush()))
			    		.setContentText(log.alarm_msg).setWhen(log.alarm_time*1000L).setNumber(ConfigUtils.getUnreadPush())
			    		.setAutoCancel(true);
			        	NewBuilder.setContentIntent(contentInten);
		        		mNotification = NewBuilder.getNotification();
    		        }
	        }
    		// These bits are ORed on every update, so sound and vibration play for each alarm, and
    		// the notification clears when tapped.
    		mNotification.defaults |= Notification.DEFAULT_SOUND;  
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;  
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;  
    		mNotificationManager.notify(123, mNotification);
		}
	}
	
	// 初始化获取设备告警日志缓存中的 UnreadLogs
	private void getLocalAlarmLogs(int obj_handle){
		DevInfo dev = CLib.DevLookup(obj_handle);
		if(dev != null){
			SQLiteUtils.initLog(this, dev.sn);
			dev.unreadLogs =SQLiteUtils.get_unread_logs(this, dev.sn);
			CLib.ClUserSetNotifyExpect(dev.handle, dev.sn, ConfigUtils.getLogsMaxUUID(dev.sn)+1);
		}
	}
	
	// 更新UnreadLogs, 将新的日志加入数据库, 修改本地缓存数量
	private void AlarmLogsModify(int obj_handle){
		DevInfo dev = CLib.DevLookup(obj_handle);
		if(dev != null){
			AlarmMsgList alarm_log = CLib.ClGetAlarmMsg(dev.handle);
			if(alarm_log != null){
				AlarmMsg[] log_list = alarm_log.msg;
				SQLiteUtils.insertLogs(this, alarm_log.dev_sn, log_list);
				if(log_list != null){
					int uuid = log_list.length > 0 ? log_list[log_list.length-1].alarm_uuid : 0;
					ConfigUtils.setLogsMaxUUID(alarm_log.dev_sn, uuid);
					dev.unreadLogs += log_list.length;
				}
			}
		}
	}
	
	/**
	 * Events 2 and 3 refresh the user and then load local logs, events 4 and 11 only refresh the
	 * user, and 502 stores new alarm logs. Any other event, including 503, is only forwarded.
	 */
	protected void CallbackHandler(int event, int obj_handle, int err_no)
	{
		if(event == 4){
			ue_info_modify(event ,obj_handle,err_no);
		}
		else if(event == 3){
			ue_info_modify(event ,obj_handle,err_no);
			getLocalAlarmLogs(obj_handle);
		}
		else if(event == 2){
			ue_info_modify(event ,obj_handle,err_no);
			getLocalAlarmLogs(obj_handle);
		}
		else if(event == 502){
			AlarmLogsModify(obj_handle);
		}
		else if( event == 11)
			ue_info_modify(event ,obj_handle,err_no);

		// Every event, handled above or not, is forwarded with the same three keys whenever a
		// ServiceHandler is set.
		if(CLib.ServiceHandler != null){			
			Message msg = CLib.ServiceHandler.obtainMessage();
			msg.what = event;
			Bundle b = new Bundle();
			b.putInt("event",event);
			b.putInt("obj_handle", obj_handle);				//传递句柄
			b.putInt("err_no", err_no);							//错误号
			msg.setData(b);
			CLib.ServiceHandler.sendMessage(msg);
			}
		}
	
	
	/**
	 * Fetches a fresh UserInfo for the user that owns obj_handle, and the fresh copy then replaces
	 * the cached entry in CLib.UserList. Devices keep the unread counts of cached devices that
	 * have the same handle. Two log lines use the same text, so both failures look alike in the
	 * log.
	 */
	private void ue_info_modify(int event ,int obj_handle ,int err_no)
	{
		UserInfo tmp_user = CLib.UserLookup(obj_handle);
		if(tmp_user == null){
			Log.CLib.e(String.format("not found user handle = 0x%08x", obj_handle));
			return;
		}
		
		int user_handle =tmp_user.UserHandle;
		
		//get new userinfo here
		UserInfo user = CLib.ClUserGetInfo(user_handle);
		if(user == null){
			Log.CLib.e(String.format("not found user handle = 0x%08x", obj_handle));
			return;
		}
		DevInfo dev ;
		boolean is_new_dev;
		for(int i=0; i<user.num_dev; i++){
			dev = user.dev[i];
			// Links each object back to its new device, since the fresh objects would otherwise
			// point to no device or an old one.
			for(int j=0; j<dev.num_objs; j++)
				dev.objs[j].dev_info = dev;

			is_new_dev = true;
			for(int j=0; j<tmp_user.num_dev; j++){
				DevInfo tmp_dev = tmp_user.dev[j];
				if(tmp_dev.handle == dev.handle){
					dev.unreadLogs = tmp_dev.unreadLogs;
					is_new_dev = false;
					break;
				}
			}
			// Only devices missing from the cached copy get a notify request, which starts from
			// their stored maximum uuid plus 1.
			if(is_new_dev) {
				CLib.ClUserSetNotifyExpect(dev.handle, dev.sn, ConfigUtils.getLogsMaxUUID(dev.sn)+1);
			}
		}
		// Replaces only an existing entry; a user not yet in the list is not added.
		synchronized(CLib.UserList)
		{
			int count = CLib.UserList.size();
			for(int i=0; i<count; i++)
			{
				tmp_user = CLib.UserList.get(i);
				if(tmp_user.UserHandle == user.UserHandle)
				{
					CLib.UserList.set(i, user);
					break;
				}
			}
		}
	}
}
