/*
 * Holds one area of a device and the handles of the devices in it, and maps its stored picture
 * number to a drawable resource.
 */
package com.ixnezo.clib;

import com.galmevo.smarthome.R;

public class Area {
	public int area_handle;
	public String area_name;
	public int img_resv;            //区域使用的图像
	public int item_count;
	public int []items;             //区域内设备的句柄
	
	/**
	 * img_resv 1..7 picks a built-in room picture. Any other value, including 0, gets the generic
	 * area_default.
	 */
	public int getAreaDefaultImg(){
		int img;
		// For example, img_resv 4 returns area_child, while 8 or -1 fall through to area_default.
		switch (img_resv) {
		case 1:
			img = R.drawable.area_parlor;
			break;
		case 2:
			img = R.drawable.area_livingroom;
			break;
		case 3:
			img = R.drawable.area_master_lie;
			break;
		case 4:
			img = R.drawable.area_child;
			break;
		case 5:
			img = R.drawable.area_kitchen;
			break;
		case 6:
			img = R.drawable.area_balcony;
			break;
		case 7:
			img = R.drawable.area_other;
			break;
		default:
			img = R.drawable.area_default;
			break;
		}
		return img;
	}
}
