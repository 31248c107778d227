package com.ixnezo.clib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmevo.smarthome.EquipControlAirConditionerActivity;
import com.galmevo.smarthome.EquipControlCurtainActivity;
import com.galmevo.smarthome.EquipControlCurtainRFActivity;
import com.galmevo.smarthome.EquipControlIRCustomActivity;
import com.galmevo.smarthome.EquipControlLightActivity;
import com.galmevo.smarthome.EquipControlPlugActivity;
import com.galmevo.smarthome.EquipControlSLAlarmActivity;
import com.galmevo.smarthome.EquipControlSTBActivity;
import com.galmevo.smarthome.EquipControlSceneControllerActivity;
import com.galmevo.smarthome.EquipControlTVActivity;
import com.galmevo.smarthome.EquipControlWiFiCustomActivity;
import com.galmevo.smarthome.R;
import com.galmevo.smarthome.SecurityControlActivity;

/**
 * An equipment (appliance) of a device; its type is Obj.OT_APPLIANCES.
 * dev_type: 1~7 报警设备（21~27 为射频报警设备），50 电视 51 机顶盒 52 空调 53 其他红外，
 * 104~107 同 50~53 但由主机生成编码，100 窗帘 101 插座 102 照明灯 103 其他射频，
 * 120 声光报警器 121 情景遥控器，150 射频灯 151 射频插座 152 射频窗帘。
 */
public class Equipment extends Obj {
	public int dev_type;
	public int local_id;            //设备内编号，报警日志用它找设备
	public int area_handle;
	public int infr_slave_handle;   //转发红外的从设备句柄
	public int key_count;
	public Key []key;
	public int group_num;           //灯/插座的路数；射频窗帘为全开所需时间
	public int group_state;         //各路的开关状态；射频窗帘为当前位置
	public boolean is_more_ctrl;    //每路分开、关两个按键
	public boolean is_rf_repeater;
	public boolean rf_repeater_on;
	public AlarmInfo alarm_info;
	public boolean has_learned;     //界面用：有已学习的按键
	public boolean has_chosen;      //界面用：已选中
	
	/**
	 * Alarm types 1..7 and their RF forms 21..27.
	 */
	public boolean isAlarmEq(){
		return (dev_type >= 1 && dev_type <= 7) || (dev_type >= 21 && dev_type <= 27);
	}
	
	/**
	 * One above the highest key id, so ids 1, 2 and 5 give 6; a key deleted before the last does
	 * not free an id that another key still holds.
	 */
	public int nextKeyId(){
		int max_key_id = 0;
		for (int i = 0; i < key_count; i++) {
			if (key[i].key_id > max_key_id) {
				max_key_id = key[i].key_id;
			}
		}
		return max_key_id + 1;
	}
	
	/**
	 * Icon of an equipment type in lists. Unknown types get device_unknown.
	 */
	public static int getEqImg(int dev_type){
		int img;
		switch (dev_type) {
		case 1:
		case 21:
			img = R.drawable.eq_safe_door;
			break;
		case 2:
		case 22:
			img = R.drawable.eq_safe_wideangle;
			break;
		case 3:
		case 23:
			img = R.drawable.eq_safe_curtain;
			break;
		case 4:
		case 24:
			img = R.drawable.eq_safe_smoke;
			break;
		case 5:
		case 25:
			img = R.drawable.eq_safe_gas;
			break;
		case 6:
		case 26:
			img = R.drawable.eq_safe_air;
			break;
		case 7:
		case 27:
			img = R.drawable.eq_safe_emerbtn;
			break;
		case 50:
		case 104:
			img = R.drawable.eq_tv;
			break;
		case 51:
		case 105:
			img = R.drawable.eq_stb;
			break;
		case 52:
		case 106:
			img = R.drawable.eq_air;
			break;
		case 53:
		case 107:
			img = R.drawable.eq_ir;
			break;
		case 100:
		case 152:
			img = R.drawable.eq_curtain;
			break;
		case 101:
		case 151:
			img = R.drawable.eq_plug;
			break;
		case 102:
		case 150:
			img = R.drawable.eq_light;
			break;
		case 103:
			img = R.drawable.eq_wifi;
			break;
		case 120:
			img = R.drawable.eq_safe_sl;
			break;
		case 121:
			img = R.drawable.eq_sceneborad;
			break;
		default:
			img = R.drawable.device_unknown;
			break;
		}
		return img;
	}
	
	/**
	 * Line drawing of an equipment type, for the learning screen. Type 6 has no line drawing and
	 * gets the wide-angle one like the other sensors without their own; unknown types get eq_ir_line.
	 */
	public static int getEqLineImg(int dev_type){
		int img;
		switch (dev_type) {
		case 1:
		case 21:
			img = R.drawable.eq_safe_door_line;
			break;
		case 3:
		case 23:
			img = R.drawable.eq_safe_curtain_line;
			break;
		case 4:
		case 24:
			img = R.drawable.eq_safe_smoke_line;
			break;
		case 5:
		case 25:
			img = R.drawable.eq_safe_gas_line;
			break;
		case 7:
		case 27:
			img = R.drawable.eq_safe_emerbtn_line;
			break;
		case 2:
		case 22:
		case 6:
		case 26:
			img = R.drawable.eq_safe_wideangle_line;
			break;
		case 50:
		case 104:
			img = R.drawable.eq_tv_line;
			break;
		case 51:
		case 105:
			img = R.drawable.eq_stb_line;
			break;
		case 52:
		case 106:
			img = R.drawable.eq_air_line;
			break;
		case 100:
		case 152:
			img = R.drawable.eq_curtain_line;
			break;
		case 101:
		case 151:
			img = R.drawable.eq_plug_line;
			break;
		case 102:
			img = R.drawable.eq_light_line;
			break;
		case 150:
			img = R.drawable.eq_light_rf_line_on;
			break;
		case 103:
			img = R.drawable.eq_wifi_line;
			break;
		case 120:
			img = R.drawable.eq_safe_sl_line;
			break;
		case 121:
			img = R.drawable.eq_sceneborad_line;
			break;
		default:
			img = R.drawable.eq_ir_line;
			break;
		}
		return img;
	}
	
	/**
	 * Icon of an RF lamp (type 150) showing whether it is on: any lit way in group_state counts as
	 * on.
	 */
	public static int setRFLampImg(Equipment eq){
		if (eq.group_state != 0) {
			return R.drawable.eq_light_rf_color_on;
		}
		return R.drawable.eq_light_rf_color_off;
	}
	
	/**
	 * Opens the control screen of eq's type with "handle" and "eq_handle" extras. IR types learned
	 * by the infrared head (50..53) get is_custom_ir_eq 1, RF alarms (21..27) get is_rf_eq 1.
	 * Unknown types open nothing. context need not be an Activity.
	 */
	public void onClickEquipment(int handle, Equipment eq, Context context){
		Class<?> cls = null;
		Bundle bundle = new Bundle();
		bundle.putInt("handle", handle);
		bundle.putInt("eq_handle", eq.handle);
		switch (eq.dev_type) {
		case 50:
		case 104:
			cls = EquipControlTVActivity.class;
			break;
		case 51:
		case 105:
			cls = EquipControlSTBActivity.class;
			break;
		case 52:
		case 106:
			cls = EquipControlAirConditionerActivity.class;
			break;
		case 53:
		case 107:
			cls = EquipControlIRCustomActivity.class;
			break;
		case 100:
			cls = EquipControlCurtainActivity.class;
			break;
		case 152:
			cls = EquipControlCurtainRFActivity.class;
			break;
		case 101:
		case 151:
			cls = EquipControlPlugActivity.class;
			break;
		case 102:
		case 150:
			cls = EquipControlLightActivity.class;
			break;
		case 103:
			cls = EquipControlWiFiCustomActivity.class;
			break;
		case 120:
			cls = EquipControlSLAlarmActivity.class;
			break;
		case 121:
			cls = EquipControlSceneControllerActivity.class;
			break;
		default:
			if (eq.isAlarmEq()) {
				cls = SecurityControlActivity.class;
				bundle.putInt("is_rf_eq", eq.dev_type >= 21 ? 1 : 0);
			}
			break;
		}
		if (cls == null)
			return;
		if (eq.dev_type >= 50 && eq.dev_type <= 53)
			bundle.putInt("is_custom_ir_eq", 1);
		Intent intent = new Intent(context, cls);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
