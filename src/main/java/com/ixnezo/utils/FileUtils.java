/*
 * Builds relative paths under an "ihome" directory, and creates, reads, writes and deletes files
 * relative to the external storage root. The mount state and root paths are captured once in the
 * constructor, so a later change in storage state goes unseen. Every external-storage method
 * except FileExists returns false or null when storage was not mounted at construction. Device
 * directories are resolved through CLib handle lookups.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	private String SDPATH;

	private String FILESPATH;
	
	private Context context;
	
	private boolean hasSD = false;
	
	public FileUtils(Context context){
		this.context = context;
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		SDPATH = Environment.getExternalStorageDirectory().getPath();
		FILESPATH = this.context.getFilesDir().getPath();
	}
	
	public String dirForApp() {
		return "ihome";
	}

	/**
	 * Phone users get "ihome/<username>"; a null or non-phone user gets null.
	 */
	String dirForPhoneUser(UserInfo userInfo) {
		return (userInfo != null && userInfo.is_phone_user == true) ?
				(dirForApp() + File.separator + userInfo.username) : null;
	}

	/**
	 * Returns null when devinfo is null or no user owns the handle; a non-phone user gets
	 * "ihome/<sn>".
	 */
	public String dirForDev(DevInfo devinfo) {
		String dir = null;
		if (devinfo != null) {
			UserInfo userInfo = CLib.UserLookupbyDeviceHandle(devinfo.handle);
			if (userInfo != null) {
				dir = userInfo.is_phone_user ?
						dirForPhoneUser(userInfo) :
						(dirForApp() + File.separator + devinfo.sn);
			}
		}
		return dir;
	}

	public String pathForSlaveLastImage() {
		return dirForApp() + File.separator + "camera_last_image"
				+ File.separator;
	}
	
	/**
	 * A master with sn 100 and slave_sn 5 gives "ihome/camera_last_image/m100s5Image.jpg"; an
	 * unknown handle gives null.
	 */
	public String filenaleForSlaveLastImage(int slave_handle, long slave_sn) {
		DevInfo devinfo = CLib.DevLookupbyObjectHandle(slave_handle);
		if (devinfo == null) {
			return null;
		}
		return dirForApp() + File.separator + "camera_last_image"
				+ File.separator + "m" + devinfo.sn + "s" + slave_sn + "Image.jpg";
	}

	public File createSDFile(String fileName) throws IOException{
		if(!hasSD){
			return null;
		}
		File file = new File(SDPATH + File.separator + fileName);
		if(!file.exists()){
			file.createNewFile();
		}

		return file;
	}
	
	/**
	 * Does not check hasSD, unlike the other external-storage methods.
	 */
	public boolean FileExists(String fileName){
		File file = new File(SDPATH + File.separator + fileName);
		return file.exists();
	}
	
	public boolean createSDDir(String dirPath){
		if(!hasSD){
			return false;
		}
		File dir = new File(SDPATH + File.separator + dirPath);
		System.out.println("file:::::::::" + SDPATH + File.separator + dirPath);
		if(!dir.exists()){
			return dir.mkdirs();
		}
		return true;
	}

	public boolean deleteSDFile(String fileName){
		boolean result = false;
		if(!hasSD){
		    return false;
		}
		File file = new File(SDPATH + File.separator + fileName);
		// Directories are never deleted, so they return false.
		if(file!=null) if(file.exists()&&!file.isDirectory()) result = file.delete();
		return result;
	}

	public boolean WriteSDFile(String FileName, byte []data) throws IOException{
		if(!hasSD){
			return false;
		}
		File file = new File(SDPATH + File.separator + FileName);

		if(!file.exists()){
			 createSDFile(FileName);
		}

		// Opening the stream truncates any existing content, and it is closed even if the write
		// throws.
		FileOutputStream fout = new FileOutputStream(file);
		try {
			fout.write(data);
			fout.flush();
		} finally {
			fout.close();
		}
		return true;
	}
	
	public boolean WriteSDFileByBitmap(String FileName, Bitmap bm) throws IOException{
		if(!hasSD){
			return false;
		}
		File file = new File(SDPATH + File.separator + FileName);
		if(!file.exists()){
			 createSDFile(FileName);
		}

		FileOutputStream fout = new FileOutputStream(file);
		boolean ok;
		try {
			// Compresses as JPEG at quality 50; the result of compress becomes the method's return
			// value.
			ok = bm.compress(Bitmap.CompressFormat.JPEG, 50, fout);
			fout.flush();
		} finally {
			fout.close();
		}
		return ok;
	}

	public byte []ReadSDFile(String FileName) throws IOException{
		if(!hasSD){
			return null;
		}
		byte[] buffer;
		File file = new File(SDPATH + File.separator + FileName);
		// A missing file throws FileNotFoundException here; the buffer is sized from the file
		// length.
		FileInputStream fin = new FileInputStream(file);
		int length = (int)file.length();
		buffer = new byte[length];
		try {
			fin.read(buffer);
		} finally {
			fin.close();
		}
		return buffer;
	}
	
	public String getFILESPATH() {
		return FILESPATH;
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public boolean hasSD() {
		return hasSD;
	}


}
