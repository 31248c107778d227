/*
 * Runs as a bound service that downloads an APK for a given version on a worker thread. It saves
 * the file under "ihome/update/" and reports progress in a notification. The APK is kept only if
 * its signatures match the installed app's, and then the installer is opened. A client binds,
 * calls setVersion, then start. The worker streams the file while checking the volatile cancelled
 * flag, and posts results to handler (0 progress, 1 success, 2 fail or cancel) or to handMessage,
 * which shows an error toast and then posts 2. Notifications are built with RemoteViews below API
 * 16 and with Notification.Builder from API 16 on.
 */
package com.galmevo.smarthome;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixnezo.utils.FileUtils;
import com.ixnezo.view.AlertToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UpdateService extends Service {
	private Context mContext = this;
	DownloadBinder binder = new DownloadBinder();
	/**
	 * Written by the binder, the worker thread and onDestroy, and read on every pass of the
	 * download loop. It is true whenever no download is running.
	 */
	private volatile boolean cancelled;
	/**
	 * Last percentage posted to the notification, also returned by DownloadBinder.getProgress.
	 */
	private int progress;
	private String versionInfo;
	File downFile;
	private int fileSize;
	/**
	 * Byte count of the most recent read, shown as the rate figure in the notification.
	 */
	private int readSize;
	private int downSize;
	private FileUtils fileHelper;
	private NotificationManager mNotificationManager;
	private final static int NOTIFY_DOW_ID = 0;
	private final static int NOTIFY_OK_ID = 1;
	private Notification mNotification;
	/**
	 * Kept from createNewNotification so the progress updates on API 16+ can rebuild the same
	 * notification.
	 */
	private Notification.Builder NewBuilder;

	private Intent updateIntent = null;
	private String serverUrl = "http://download.example/soft/android/" ;
	/**
	 * Created while the service is constructed, on the main thread, so the worker thread's
	 * messages are handled there, where notifications and activities can be started safely.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) 
			{
			case 0://downing
			    if (android.os.Build.VERSION.SDK_INT < 16)
			    {
			    	RemoteViews contentView = mNotification.contentView;
				    // Converts the last chunk to KB with one decimal: readSize 1536 gives
				    // 1536/1024*10 = 15, and 15/10 = 1.5, shown as "1.5kb/s   42%".
				    contentView.setTextViewText(R.id.rate, (readSize >= 0 ? ((int)(readSize/1024f*10))/10f : 0) + "kb/s   " + msg.arg1 + "%");
				    contentView.setProgressBar(R.id.progress, 100, msg.arg1, false);
			    }
				else
				{
					NewBuilder.setProgress(100, msg.arg1, false);
					NewBuilder.setContentTitle(getString(R.string.downloading_update));
					NewBuilder.setContentText((readSize >= 0 ? ((int)(readSize/1024f*10))/10f : 0) + "kb/s   " + msg.arg1 + "%");
					// The notification object is rebuilt on each update, so the ongoing flag has
					// to be set again every time.
					mNotification = NewBuilder.getNotification();
					mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				}

				mNotificationManager.notify(NOTIFY_DOW_ID, mNotification);
				break;
				
			case 1://downOK (cancel the downup notify, show the downok notify)
                mNotificationManager.cancel(NOTIFY_DOW_ID);
				
				if (android.os.Build.VERSION.SDK_INT < 16)
					createNotification(NOTIFY_OK_ID);
				else
					createNewNotification(NOTIFY_OK_ID);
				
				// Besides posting the completion notification, this launches the installer
				// straight away.
				openFile(downFile);
				
                break;
				
			case 2://downFail (cancel the downup notify)
			    mNotificationManager.cancel(NOTIFY_DOW_ID);
			    
				break;
				
			default:
				break;
			}
			return false;
		}
	});
	
	private Handler handMessage = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				AlertToast.showAlert(mContext, getString(R.string.err_connection_fail));
				break;
			case 1:
				AlertToast.showAlert(mContext, getString(R.string.err_file_does_not_exist));
				break;
			default:
				break;
			}
			// Every error toast is followed by message 2, which removes the download notification.
			handler.sendEmptyMessage(2);
			return false;
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
		// Starting as cancelled keeps the idle state consistent until DownloadBinder.start clears
		// the flag.
		cancelled = true;
		updateIntent = new Intent(this,PhoneLoginActivity.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Setting the flag stops the download loop before its next read.
		cancelled = true;
	}
	
	private void createNotification(int notifyId) 
	{
		
		switch (notifyId) 
		{
		case NOTIFY_DOW_ID:  //down
		{
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = getString(R.string.start_download);
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			
			// set RemoteViews
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(),R.layout.update_notification);
			contentView.setTextViewText(R.id.fileName, getString(R.string.downloading_update));
			mNotification.contentView = contentView;
			
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, null, 0);
			mNotification.contentIntent = contentIntent;
			break;
		}
		case NOTIFY_OK_ID: //downOK
		{	
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = getString(R.string.download_complete);
			long when = System.currentTimeMillis();
			
			mNotification = new Notification(icon, tickerText, when);
			// Auto-cancel makes the notification disappear when tapped; the tap opens the
			// installer for downFile.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent();	
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			mNotification.setLatestEventInfo(this, getString(R.string.download_complete), getString(R.string.file_download_complete), contentIntent);
			
			stopSelf();
			AlertToast.showAlert(mContext, getString(R.string.download_complete));
			// After stopSelf, the flag returns to true to mark the service idle again.
			cancelled = true;
			break;
		}
		default:
			break;
		}
		
		mNotificationManager.notify(notifyId, mNotification);
	}
	
	private void createNewNotification(int notifyId) 
	{
		
		switch (notifyId) 
		{
		case NOTIFY_DOW_ID:  //down
		{
			// The bar starts with a maximum of 10, but the handler replaces this with 100 on the
			// first progress update.
			NewBuilder = new Notification.Builder(mContext);
			NewBuilder.setSmallIcon(R.drawable.ic_launcher)//设置小图标  
			  .setTicker(getString(R.string.start_download))//设置状态栏里面提示的文    
			  .setWhen(System.currentTimeMillis())//设置时间发生时间  
			  .setContentTitle(getString(R.string.start_download))//设置通知栏标题  
			  .setProgress(10, 0, false)
			  .setAutoCancel(true); 

			//下面開始創建通知  
			mNotification = NewBuilder.getNotification();
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		}
		case NOTIFY_OK_ID: //downOK
		{	
            CancleNotification();
			NewBuilder = new Notification.Builder(mContext);
			NewBuilder.setSmallIcon(R.drawable.ic_launcher)//设置小图标  
			  .setTicker(getString(R.string.download_complete))//设置状态栏里面提示的文  
			  .setContentTitle(getString(R.string.download_complete))//设置通知栏标题  
			  .setContentText(getString(R.string.file_download_complete))
			  .setWhen(System.currentTimeMillis())//设置时间发生时间  
			  .setAutoCancel(true); 
			  
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			PendingIntent contentInten = PendingIntent.getActivity(mContext, 0, intent, 0);
			NewBuilder.setContentIntent(contentInten);
			
			//下面開始創建通知  
			mNotification = NewBuilder.getNotification();
			//设置为点击后自动消失的单次通知
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			
			stopSelf();
			AlertToast.showAlert(mContext, getString(R.string.download_complete));
			cancelled = true;
			break;
		}
		default:
			break;
		}
		
		mNotificationManager.notify(notifyId, mNotification);
	}

	private void startDownload() 
	{
		String dowUrl = serverUrl+"i+007."+versionInfo+".apk";
		InputStream is = null;   
		FileOutputStream fos =null;
		// The counters are reset so that a repeated start measures from zero.
		fileSize=0;
		readSize=0;
		downSize=0;
		progress=0;
		String path="";
		System.out.println("dowUrl: "+dowUrl);
		
		try 
		{  
			
			URL myURL = new URL(dowUrl);  
			URLConnection conn = myURL.openConnection();
			conn.connect();
			// If the server sends no length, this is -1. The percentage in sendMessage is then
			// negative, so no progress updates are posted.
			fileSize = conn.getContentLength(); 
			is = conn.getInputStream();
			if (is == null) 
			{  
				Log.d("tag","error");
				throw new RuntimeException("stream is null");  
			}
			fileHelper = new FileUtils(this);
			path = "ihome/update/";
			fileHelper.createSDDir(path);
			path = path+"i+Home."+versionInfo+".apk";
			downFile = fileHelper.createSDFile(path);
			fos = new FileOutputStream(downFile);

			byte[] buf = new byte[1024 * 1024];
			
			// The flag is checked before each read, so a cancel takes effect after the chunk in
			// progress. A read returning -1 at end of stream ends the loop.
			while (!cancelled && (readSize = is.read(buf)) > 0) 
			{
				fos.write(buf, 0, readSize);
				downSize += readSize;
				sendMessage(0);
			 }
			
			if (cancelled)
			{
				handler.sendEmptyMessage(2);
				fileHelper.deleteSDFile(path);
 			}
			else if (!hasAppSignature(downFile))
			{
				fileHelper.deleteSDFile(path);
				handMessage.sendEmptyMessage(1);
			}
            else
			    handler.sendEmptyMessage(1);
			    
			    
		}
		
		catch (MalformedURLException e) 
		{  
			handMessage.sendEmptyMessage(0);
		}
		catch  (IOException e) 
		{  
			handMessage.sendEmptyMessage(1);
		}  
		catch (Exception e) 
		{  
			handMessage.sendEmptyMessage(0);
		}
		finally 
		{   
			 try  
			 {  
				 if (fos != null) 
				 {  
					 fos.close();  
				 }  
				 if (is != null) 
				 {  
					 is.close();  
				 }  
		    } 
		     catch (IOException e) 
			{  
		    	e.printStackTrace();  
		   }
		        
		 }
	}
	
	public void sendMessage(int what)
	{
		// The percentage is integer-truncated: 512000 of 1024000 bytes gives 50. A message is sent
		// only when it exceeds the last posted value by at least 2. For example, from 48, a value
		// of 49 is skipped and 50 is posted.
		int num = (int) ((double)downSize / (double)fileSize * 100);
		if (num > progress+1)
		{
			progress = num;
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}
	}
	
	private boolean hasAppSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null) {
				return false;
			}
			// Arrays.equals requires the same number of signatures in the same order, each
			// compared with Signature.equals.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void openFile(File f){
		
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		// context rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public class DownloadBinder extends Binder {
		public void setVersion(String ver){
			versionInfo = ver;
		}


		/**
		 * The flag is cleared before the thread starts, so isCancelled reports false immediately.
		 * The thread sets it back to true once startDownload returns, whatever the outcome.
		 */
		public void start() {
			cancelled = false;
			
			new Thread() {
				@Override
				public void run() {
					
					// 下载
					if (android.os.Build.VERSION.SDK_INT < 16)
						createNotification(NOTIFY_DOW_ID); 
					else
						createNewNotification(NOTIFY_DOW_ID);
					startDownload();
					cancelled = true;
				}
			}.start();
		}

		public int getProgress() {
			return progress;
		}

		/**
		 * Removes the progress notification at once, while the worker stops only after finishing
		 * its current read.
		 */
		public void cancel() {
			cancelled = true;
			CancleNotification();
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
	
	private void CancleNotification()
	{
		mNotificationManager.cancel(NOTIFY_DOW_ID);
	}
}
