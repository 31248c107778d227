/*
 * Status snapshot of one slave: load, versions, uptime, attached clients, LAN and WAN interfaces,
 * and Wi-Fi settings. getDevInfoTitle chooses a localized title by model, and is_gateway_title
 * recognizes exactly those titles.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.smarthome.R;

public class SlaveStatInfo {
	public long sn;
	public int slaveHandle;
	public short cpu;
	public short mem;
	public String softVersion;
	public int uptime;
	public String upgradeVersion;
	public LanClient[] clients;
	public NinterfaceInfo lanInfo;
	public NinterfaceInfo wanInfo;
	public String wifiPasswdString;
	public String ssidString;
	public int onlinetime;
	public int connInterntTime;
	
	public final static int STATE_INFO_TYPE_WIRELESS = 1;
	public final static int STATE_INFO_TYPE_INTERFER = 2;
	public final static int STATE_INFO_TYPE_CLIENTS = 3;
	
	public static boolean is_gateway_title(Context con,CharSequence item) {
		// The five strings checked are the only ones getDevInfoTitle returns, so any title it
		// produces passes. The comparison uses item.equals against each String, which matches when
		// item is a String with the same text.
		boolean _ret = (item.equals(con.getString(R.string.control_center))||item.equals(con.getString(R.string.devinfo_title_001))
				||item.equals(con.getString(R.string.devinfo_title_003))||item.equals(con.getString(R.string.devinfo_title_008))
				||item.equals(con.getString(R.string.devinfo_title_appli)));
		return _ret;
	}
	
	public static String getDevInfoTitle(Context con,int sub_type) {
		String devInfoTitle = null;
	    switch (sub_type) {
		case Slave.IJ_001:
		    devInfoTitle=con.getString(R.string.devinfo_title_001);
			break;
		case Slave.IJ_003:
		    devInfoTitle=con.getString(R.string.devinfo_title_003);
			break;
		case Slave.IJ_008:
			devInfoTitle=con.getString(R.string.devinfo_title_008);
			break;
		case Slave.IJ_AIRCLEANER:
			devInfoTitle=con.getString(R.string.devinfo_title_appli);
			break;
		// Models other than 001, 003, 008 and the air cleaner get the control-center title.
		default:
			devInfoTitle=con.getString(R.string.control_center);
			break;
		}
		return devInfoTitle;
	}

}
