/*
 * Downloads a URL into a banner_imgs directory on external storage, starting a new background
 * thread for each request. StartDownloadFile stores the URL, file name, alert mode and handler in
 * instance fields, and the thread's startDownload reads them from there. The stop flag is false
 * while a download runs and is set back to true when it ends. After a successful write the handler
 * receives Constant.MSG_WHAT; when an error is caught, a toast appears on the main thread only in
 * alert mode.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnezo.view.AlertToast;
import com.galmevo.smarthome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile {
	private static DownloadFile _instance = null;

	private Context context;

	private String dowUrl;


	/**
	 * Set to false when startDownload begins and back to true in its finally block.
	 */
	private boolean stop;
	private File downFile;
	private String FileName;
	private long serialNumber;
	private int readSize;
	private int fileSize;
	private Handler handler;
	/**
	 * down_type is compared only with DOWNLOAD_TYPE_ALERT, so any other value suppresses error
	 * toasts.
	 */
	public final int DOWNLOAD_TYPE_ALERT = 1;
	public final int DOWNLOAD_TYPE_NO_ALERT = 2;
	private int down_type ;

	public DownloadFile(Context context) {
		this.context = context;
		stop = true;

	}

	public static DownloadFile getInstance(Context context) {
		if (_instance == null)
			_instance = new DownloadFile(context);
		return _instance;
	}
	
	public boolean getStop(){
		return stop;
	}
	public void setStop(boolean stop) {		
		this.stop = stop;
	}





	public void onSuccess(long sn) {

	}

	private void startDownload() {
		fileSize = 0;
		readSize = 0;
		stop = false;
        InputStream is = null;
	    FileOutputStream fos = null;
		try {
		    URL myURL = new URL(dowUrl);
		    URLConnection conn = myURL.openConnection();
		    conn.connect();

			// Set to -1 when the server sends no length; the copy loop below does not use it.
			fileSize = conn.getContentLength();

	      is = conn.getInputStream();
		  if (is == null) {
		    Log.Http.d(dowUrl + " Download error");
		    throw new RuntimeException("stream is null");
		  }

	      FileUtils fileUtils = new FileUtils(context);
		  if(fileUtils.hasSD()){
			  // A path relative to the external storage root, such as "ihome/banner_imgs/".
			  String storeDir = fileUtils.dirForApp()+ "/banner_imgs/";
			  fileUtils.createSDDir(storeDir);
			  File baseDir = new File(fileUtils.getSDPATH() +"/"+ storeDir);
			  storeDir += FileName;
			  String fileDir = fileUtils.getSDPATH() +"/"+ storeDir;
				// The canonical-path check skips names such as "../x.jpg" that would resolve
				// outside banner_imgs; nothing is written and no error is shown.
				if(storeDir!=null && !storeDir.equals("") && isInsideDir(baseDir, new File(fileDir))){
		    	  try{
		    		  fos = new FileOutputStream(new File(fileDir));
		    		  byte []buffer = new byte[1024 * 1024];
		    		  // Copies through a 1 MB buffer until read returns -1.
		    		  while((readSize=is.read(buffer))!=-1){
		    			  fos.write(buffer, 0, readSize);
		    		  }
		    		  // close the streams before notifying so the file is complete
		    		  if(handler != null){
				    	   if(fos != null){
				    		   fos.close();
				    	   }
				    	   if(is != null){
				    		   is.close();
				    	   }
				    	   // Setting the streams to null stops the finally block from closing them
				    	   // a second time.
				    	   fos=null;
				    	   is=null;
		    			 handler.sendEmptyMessage(Constant.MSG_WHAT);
		    		  }
		    	  }catch(IOException e){
		    		  // A partly written file is removed; this branch shows no toast.
		    		  fileUtils.deleteSDFile(storeDir);
		    		  e.printStackTrace();
		    	  }	    	  
		    	}
		      }
		
		} catch (MalformedURLException e) {
	    	if(down_type == DOWNLOAD_TYPE_ALERT)
	    		showAlertOnMainThread(R.string.err_connection_fail);
	        e.printStackTrace();
	    } catch (IOException e) {
	    	if(down_type == DOWNLOAD_TYPE_ALERT)
	    		showAlertOnMainThread(R.string.err_file_does_not_exist);
	        e.printStackTrace();
	    }catch (Exception e) {
	    	if(down_type == DOWNLOAD_TYPE_ALERT)
	    		showAlertOnMainThread(R.string.err_connection_fail);
	        e.printStackTrace();
	    }finally{
	    	try{
	    		// The flag is reset whether the download succeeded or failed.
	    		stop = true;
	    		if(fos != null){
	    		  fos.close();
	    		}
	    		if(is != null){
	    		  is.close();
	    		}
	    	}
			catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}

	/** A toast needs a looper, so it is shown from the main thread and this worker thread ends. */
	private void showAlertOnMainThread(final int msgId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AlertToast.showAlert(context, context.getString(msgId));
			}
		});
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		// Appending the separator keeps a sibling such as "banner_imgs2" from matching the prefix.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void CreateDir(String dirPath){
		File dir = new File(context.getFilesDir() + "/" + dirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	/**
	 * Creates the file under the internal files directory if it is missing; an existing file is
	 * returned unchanged.
	 */
	public File createFile(String fileName) throws IOException{
		File file = new File(context.getFilesDir() + "/" + fileName);
		if(!file.exists()){
			file.createNewFile();
		}

		return file;
	}

	/**
	 * A null downHandler means no completion message is sent.
	 */
	public void StartDownloadFile(String url, String filename, int downType,
			Handler downHandler) {

		dowUrl = url;
		FileName = filename;
		handler = null;
		down_type = downType;
		if (downHandler != null) {
			handler = downHandler;
		}
		
		Thread thread = new Thread() {
			public void run() {
				startDownload();
			}
		};

		thread.start();
	
	}
}
