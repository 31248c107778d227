/*
 * Base record for anything a device exposes, where type tells which subclass an instance is.
 * has_video, has_plug and is_alarm cast this to Slave or Equipment on that basis, so type must
 * match the real class. getAreaName finds the area that lists an object's handle.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.smarthome.R;

public class Obj {
	public final static int OT_UNKNOW = 0;
	public final static int OT_SLAVE = 1;
	public final static int OT_USB_VIDEO = 2;
    public final static int OT_APPLIANCES = 3;
	public int handle;
	public String name;
	public int type;
	public long sn;
	public DevInfo dev_info;
	public int status;              //没有webservice中表示设备在线状态， 有webservice中表示guard是否开启和撤防。1布防　2撤防
	public boolean is_type_last;
    Object priv;
	//绑定状态
	/**未绑定*/
	public final static int BMS_UNBIND = 0;
	/**绑定*/
	public final static int BMS_BINDING = 1;
	/**机子在线，其绑定状态在线，绑定无问题*/
	public final static int BMS_BIND_ONLINE = 2;
	/**绑定信息正确，但设备离线*/
	public final static int BMS_BIND_OFFLINE = 3;
	/**最大状态值*/
	public final static int BMS_MAX = 4;
	
	public boolean is_main(){
		// Identity check: the main object is the first entry of its device's objs array, so
		// dev_info must be set.
		return dev_info.objs[0] == this;
	}
	
	public boolean has_video(){
		if(type==OT_USB_VIDEO)
			return true;
		
		if(type==OT_SLAVE)
			if(((Slave)this).dev_type==Slave.IJ_003)
				return true;
		
		return false;
	}
	
	public boolean has_appliances()
	{
		return type==OT_APPLIANCES;
	}
	
	public boolean has_plug(){
		if(type==OT_SLAVE)
			if(((Slave)this).dev_type==Slave.IJ_008)
				return true;
		
		return false;
	}
	
	public boolean is_alarm(){
		int alarm_lable[]={1, 2, 3, 4, 5, 6, 7};
		boolean result = false;
		if(type==OT_APPLIANCES)
		{
			// Equipment types 1 to 7 count as alarms, and the loop stops at the first match.
			Equipment tmp_dev=(Equipment) this;
			int equipment_type=tmp_dev.dev_type;
			for(int i=0;i<alarm_lable.length;i++)
			{
				if(equipment_type==alarm_lable[i])
				{
					result=true;
					break;
				}
			}
		}
		return result;
	}
	
	
	public static String getAreaName(Obj obj,Area[] areas,Context cont){
		String area_name="";
		if(areas!=null){
			for(int i=0;i<areas.length;i++){
				int[] items=areas[i].items;
				for(int j=0;j<items.length;j++){
					if(obj.handle==items[j]){
						area_name=areas[i].area_name;
						// Setting i past the end also stops the outer loop, so the first area
						// listing the handle wins.
						i=areas.length;
						break;
					}
				}
			}
		}
		// No match, or a matching area with an empty name, falls back to the localized other-area
		// label.
		if(area_name.equals(""))
			area_name=cont.getString(R.string.area_other);
		return area_name;
	}
}
