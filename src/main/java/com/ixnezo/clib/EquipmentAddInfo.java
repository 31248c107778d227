/*
 * Public fields with the settings for adding one equipment.
 */
package com.ixnezo.clib;

public class EquipmentAddInfo {
	public String name;
	public int dev_type;
	public int area_handle;
	public int eq_001e_handle;      //关联的从设备句柄
	public int group_num;
	public boolean is_more_ctrl;
}
