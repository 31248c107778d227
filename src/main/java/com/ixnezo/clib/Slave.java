/*
 * Gateway-style device record extending Obj, holding its model code in dev_type along with
 * versions, capability flags and connection state. getImage picks a device picture from dev_type.
 * getLastImgPath finds the last saved snapshot file for one slave on external storage.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.ixnezo.utils.FileUtils;
import com.galmevo.smarthome.R;

public class Slave extends Obj {
	/**
	 * IJ_001E and IJ_001 share the value 1, so a dev_type of 1 cannot tell them apart.
	 */
	public final static int IJ_001E = 1;
	public final static int IJ_001 = 1;
	public final static int IJ_002 = 2;
	public final static int IJ_003 = 3;
	public final static int IJ_006 = 6;
	/**
	 * IJ_007 is 0, so a zero dev_type shows the 007 picture in getImage.
	 */
	public final static int IJ_007 = 0;
	public final static int IJ_008 = 8;
	public final static int IJ_807 = 9;
	
	public final static int IJ_OPT =32;
	public final static int IJ_AIRCONDITION = 48;
	public final static int IJ_WATERHEATER = 49;
	public final static int IJ_AIRHEATER = 50;
	public final static int IJ_AIRCLEANER = 51;
	public final static int IJ_ELECTRICFAN = 52;
	
	
	/**
	 * 维修系统扫描到支持智能配置的设备
	 */
	public final static int IJ_MAINTYE_SCAN = 0x1000;
	/**
	 * 维修系统扫描到不支持智能配置的设备，
	 */
	public final static int IJ_MAINTYE_UNKONWN = 0x2000;
	/**
	 * 维修系统下连接上智能配置的设备
	 */
	public final static int IJ_MAINTYE_IA = 0x3000;

	
	public int dev_type;
	
	public String soft_version;
	public String upgrade_version;
	
	public long other_master_sn;
	public boolean is_master_dev;
	public boolean has_alarm;
 	public boolean has_current_detect;
 	public boolean has_electric_stat;
 	public boolean has_video_record;
 	public boolean has_video_flip;
 	public boolean has_ir;
 	public boolean has_rf;
 	
	public int conn_internet;
	public int online;
	public int area_handle;
	public int bind_error;
	
	public int uptime;
	
	public int getImage()
	{
	    int img=-1;
		switch(dev_type)
		{
 		case IJ_001:
 			img=R.drawable.device_001e;
 			break;
 		case IJ_003:
 			img=R.drawable.device_003;
 			break;
 		case IJ_006:
 			img=R.drawable.device_006;
 			break;
 		case IJ_008:
 			img=R.drawable.device_008;
 			break;
 		case IJ_007:
    	// IJ_807 (9) shares the 007 picture.
    	case IJ_807:
 			img=R.drawable.device_007;
 			break;
 		default:
 			
 			// Any other model, including IJ_OPT and the codes 48 to 52, gets the help icon.
 			img=R.drawable.com_action_help;
 			break;
		}
		return img;
	}

	public static String getLastImgPath(Context context,int slave_handle,long sn){
		String intertem_path = null;
		FileUtils fileOper = new FileUtils(context);
		// Returns a path only when external storage is present and the built file name is
		// non-empty and exists; every other case returns null.
		if (fileOper.hasSD()) {
			intertem_path = fileOper.filenaleForSlaveLastImage(slave_handle, sn);
			if (intertem_path != null && !intertem_path.equals("") && fileOper.FileExists(intertem_path)) {
				return intertem_path;
			}
		}
		return null;
		
	}
}
