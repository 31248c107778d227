/*
 * Describes one key of a controlled piece of equipment and turns its key id, equipment type and
 * name into icons and display labels. Key ids only mean something within one equipment family:
 * 0x65 is both plug-all-open and lamp-all-open, and 32 is both TV channel up and air heat mode, so
 * every lookup first branches on eq_type. getKeyDarkIcon and getKeyLightIcon send TV types to
 * showTVIcon. For air-conditioner types they first call initAirData, which fills the air_* fields
 * of the passed key from a name like M1T24, and then showAirNewWhiteIcon picks an icon by mode.
 * The lookups act on the Key passed in, not on the instance they are called on.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.smarthome.R;

public class Key extends Obj {
	
	
	public static final int ACTION_KEY_ADD = 0;
	public static final int ACTION_KEY_MOD = 1;
	
	public static final int KLM_LEARN_CODE_BY_HOST = 0;
	public static final int KLM_LEARN_CODE_BY_EQUIPMENT = 1;
	
	
	public static final int KEY_ID_ALARM = 0x40000001;   //闹钟－－叮咚

	public static final int KEY_ID_LAMP_SIMPLE_BASE = 0x01;
	/**
	 * Same value as KEY_ID_LAMP_ALL_OPEN, so which meaning applies depends on the equipment type.
	 */
	public static final int KEY_ID_PULG_ALL_OPEN = 0x65;  //101
	public static final int KEY_ID_PULG_ALL_CLOSE = 0x66; //102
	public static final int KEY_ID_LAMP_ALL_OPEN = 0x65;  //101
	public static final int KEY_ID_LAMP_ALL_CLOSE = 0x66; //102
	
	public static final int KEY_ID_CURTAIN_OPEN = 0x01;
	public static final int KEY_ID_CURTAIN_CLOSE = 0x02;
	public static final int KEY_ID_CURTAIN_STOP = 0x03;
	
	public static final int KEY_ID_LAMP_MULTI_BASE = 0x33;
	public static final int KEY_ID_PULG_BASE = 0x01;
	
	/**
	 * 0x20 equals KEY_ID_AIR_BASE (32), so TV channel up and air heat mode share an id, as do TV
	 * volume up and air power off (34).
	 */
	public static final int KEY_ID_TV_BASE=0x20;
	
	public static final int KEY_ID_TV_CHANNEL_UP = KEY_ID_TV_BASE;
	public static final int KEY_ID_TV_CHANNEL_DOWN = (KEY_ID_TV_BASE+1);
	public static final int KEY_ID_TV_VOICE_UP = (KEY_ID_TV_BASE+2);
	public static final int KEY_ID_TV_VOICE_DOWN = (KEY_ID_TV_BASE+3);
	public static final int KEY_ID_TV_MUTE = (KEY_ID_TV_BASE+4);
	public static final int KEY_ID_TV_AVTV = (KEY_ID_TV_BASE+5);

	public static final int KEY_ID_TV_POWER = (KEY_ID_TV_BASE+6);

	public static final int KEY_ID_TV_BACK = (KEY_ID_TV_BASE+7);
	public static final int KEY_ID_TV_MENU = (KEY_ID_TV_BASE+8);
	public static final int KEY_ID_TV_OK = (KEY_ID_TV_BASE+9);

	public static final int KEY_ID_TV_UP = (KEY_ID_TV_BASE+10);
	public static final int KEY_ID_TV_DOWN = (KEY_ID_TV_BASE+11);
	public static final int KEY_ID_TV_LEFT = (KEY_ID_TV_BASE+12);
	public static final int KEY_ID_TV_RIGHT = (KEY_ID_TV_BASE+13);
	
	public static final int KEY_ID_AIR_BASE = 32;
	public static final int KEY_ID_AIRCONDITION_MODE_HEAT = 32; 
	public static final int KEY_ID_AIRCONDITION_MODE_COOL = 33;
	public static final int KEY_ID_AIRCONDITION_POWER_OFF = 34;
	
	/**for air key*/
	public static final int EQ_AIR_KEY_MODE_AUTO = 5;
	public static final int EQ_AIR_KEY_MODE_COLD = 1;
	public static final int EQ_AIR_KEY_MODE_HOT = 2;
	public static final int EQ_AIR_KEY_MODE_HUM = 3;
	public static final int EQ_AIR_KEY_MODE_WIND = 4;

	/**
	 * Encodes an air key name as mode then temperature. initAirData reads it back by fixed
	 * positions, so only a one-digit mode with a two-digit temperature round-trips.
	 */
	private static final String EQ_AIR_KEY_NAME_FORMAT = "M%dT%d";//M1T25
	
	public static final int DEFAULT_COLD_TEMP = 24;
	public static final int DEFAULT_HOT_TEMP = 28;
	
	public int key_id;
	public int eq_type;
	public int eq_handle;
	public int equipment_handle;
	public boolean had_learned;
	public int img;
	public boolean had_chosed;
		
	/** 空调新按键*/
	public int air_mod;
	/**
	 * Filled by initAirData from the key name; for names without both M and T they keep their
	 * defaults of 0 and null.
	 */
	public int air_temper;
	public String air_mod_name;
	public String air_show_name;
	
	public static final int LEARN_TYPE_INFR=1;
	public static final int LEARN_TYPE_RF_HOST = 2;
	public static final int LEARN_TYPE_RF_GEN=3;
	public static final int LEARN_TYPE_ALARM= 4;
	
	/**
	 * Returns the non-highlighted icon, and unmatched equipment types get the generic key_con_diy
	 * icon. For air types it also rewrites the air fields of eq_key as a side effect.
	 */
	public int getKeyDarkIcon(Context context,int eq_type,Key eq_key) {
		int img = R.drawable.key_con_diy;
		if (eq_type == 100) {//通用窗帘
			img = R.drawable.key_con_curtain;
		}else if (eq_type == 101) {//射频插座
			img = R.drawable.key_con_plug;
		}else if (eq_type == 102) {//射频照明灯
			img = R.drawable.key_con_light;
		}else if (eq_type == 150){
			img = R.drawable.eq_light_rf_line_off;
		}else if (eq_type == 152){
			img = R.drawable.key_con_curtain;
		}else if (eq_type == 50 || eq_type == 104 || eq_type == 51 || eq_type == 105) {
			img = showTVIcon(eq_key.key_id, false);
		}else if (eq_type == 52 || eq_type == 106){
			// Power-off (34) is tested before any parsing, so its name need not follow the M/T
			// layout.
			if (eq_key.key_id == KEY_ID_AIRCONDITION_POWER_OFF) {
				img = R.drawable.key_broad_power;
			}else{
				// Must run before the icon lookup, because air_mod is only valid after initAirData
				// sets it. A name without M and T leaves air_mod at its previous value.
				initAirData(context,eq_key);
				img = showAirNewWhiteIcon(eq_key.air_mod,false);
			}
		}
		return img;
	}
	
	/**
	 * Highlighted (white) counterpart of getKeyDarkIcon with the same branch order; eq_type 150
	 * returns the same drawable in both.
	 */
	public int getKeyLightIcon(Context context,int eq_type,Key eq_key) {
		int img = R.drawable.key_con_diy_white;
		if (eq_type == 100) {//通用窗帘
			img = R.drawable.key_con_curtain_white;
		}else if (eq_type == 101) {//射频插座
			img = R.drawable.key_con_plug_white;
		}else if (eq_type == 102) {//射频照明灯
			img = R.drawable.key_con_light_white;
		}else if (eq_type == 150){
			img = R.drawable.eq_light_rf_line_off;
		}else if (eq_type == 152){
			img = R.drawable.key_con_curtain_white;
		}else if (eq_type == 50 || eq_type == 104 || eq_type == 51 || eq_type == 105) {
			img = showTVIcon(eq_key.key_id, true);
		}else if (eq_type == 52 || eq_type == 106){
			if (eq_key.key_id == KEY_ID_AIRCONDITION_POWER_OFF) {
				img = R.drawable.key_broad_power_white;
			}else{
				initAirData(context,eq_key);
				img = showAirNewWhiteIcon(eq_key.air_mod,true);
			}
		}
		return img;
	}
	/**
	 * Maps a TV key id to its icon. Unknown ids give key_con_diy when not highlighted and
	 * key_con_diy_white when highlighted; for example, id 0x30 with ishighlight true gives
	 * key_con_diy_white.
	 */
	private static int showTVIcon(int key_id, boolean ishighlight){
		int img = R.drawable.key_con_diy;
		if (!ishighlight) {
			switch (key_id) {
	        case Key.KEY_ID_TV_CHANNEL_UP:
	        	img = R.drawable.key_broad_channelup;
	        	break;
	        case Key.KEY_ID_TV_CHANNEL_DOWN:
	        	img = R.drawable.key_broad_channeldown;
	        	break;
	        case Key.KEY_ID_TV_VOICE_UP:
	        	img = R.drawable.key_broad_volup;
	        	break;
	        case Key.KEY_ID_TV_VOICE_DOWN:
	        	img = R.drawable.key_broad_voldown;
	        	break;
	        case Key.KEY_ID_TV_MUTE:
	        	img = R.drawable.key_broad_mute;
	        	break;
	        case Key.KEY_ID_TV_AVTV:
	        	img = R.drawable.key_broad_avtv;
	        	break;
	        case Key.KEY_ID_TV_POWER:
	        	img = R.drawable.key_broad_power;
	        	break;
	        case Key.KEY_ID_TV_BACK:
	        	img = R.drawable.key_broad_back;
	        	break;
	        case Key.KEY_ID_TV_MENU:
	        	img = R.drawable.key_broad_menu;
	        	break;
	        case Key.KEY_ID_TV_OK:
	        	img = R.drawable.key_broad_ok;
	        	break;
	        case Key.KEY_ID_TV_UP:
	        	img = R.drawable.key_broad_up;
	        	break;
	        case Key.KEY_ID_TV_DOWN:
	        	img = R.drawable.key_broad_down;
	        	break;
	        case Key.KEY_ID_TV_LEFT:
	        	img = R.drawable.key_broad_left;
	        	break;
	        case Key.KEY_ID_TV_RIGHT:
	        	img = R.drawable.key_broad_right;
	        	break;
	        }
		}else {
			switch (key_id) {
	        case Key.KEY_ID_TV_CHANNEL_UP:
	        	img = R.drawable.key_broad_channelup_white;
	        	break;
	        case Key.KEY_ID_TV_CHANNEL_DOWN:
	        	img = R.drawable.key_broad_channeldown_white;
	        	break;
	        case Key.KEY_ID_TV_VOICE_UP:
	        	img = R.drawable.key_broad_volup_white;
	        	break;
	        case Key.KEY_ID_TV_VOICE_DOWN:
	        	img = R.drawable.key_broad_voldown_white;
	        	break;
	        case Key.KEY_ID_TV_MUTE:
	        	img = R.drawable.key_broad_mute_white;
	        	break;
	        case Key.KEY_ID_TV_AVTV:
	        	img = R.drawable.key_broad_avtv_white;
	        	break;
	        case Key.KEY_ID_TV_POWER:
	        	img = R.drawable.key_broad_power_white;
	        	break;
	        case Key.KEY_ID_TV_BACK:
	        	img = R.drawable.key_broad_back_white;
	        	break;
	        case Key.KEY_ID_TV_MENU:
	        	img = R.drawable.key_broad_menu_white;
	        	break;
	        case Key.KEY_ID_TV_OK:
	        	img = R.drawable.key_broad_ok_white;
	        	break;
	        case Key.KEY_ID_TV_UP:
	        	img = R.drawable.key_broad_up_white;
	        	break;
	        case Key.KEY_ID_TV_DOWN:
	        	img = R.drawable.key_broad_down_white;
	        	break;
	        case Key.KEY_ID_TV_LEFT:
	        	img = R.drawable.key_broad_left_white;
	        	break;
	        case Key.KEY_ID_TV_RIGHT:
	        	img = R.drawable.key_broad_right_white;
	        	break;
	        default:
	        	img = R.drawable.key_con_diy_white;
	        	break;
	        }
		}
		return img;
	}
	/**
	 * Maps an air mode to an icon. Highlighted uses white variants; otherwise cold and hot use
	 * plain icons and hum, wind and auto use gray ones. An unknown mode such as 0 returns
	 * key_con_diy in both branches.
	 */
	public static int showAirNewWhiteIcon(int mod, boolean ishighlight){
		int img = R.drawable.key_con_diy;
		if (ishighlight) {
			switch (mod) {
	        case Key.EQ_AIR_KEY_MODE_COLD:
	        	img = R.drawable.key_broad_cold_white;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_HOT:
	        	img = R.drawable.key_broad_hot_white;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_HUM:
	        	img = R.drawable.key_broad_hum_white;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_WIND:
	        	img = R.drawable.key_broad_wind_white;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_AUTO:
	        	img = R.drawable.key_broad_auto_white;
	        	break;
	        }
		}else {
			switch (mod) {
	        case Key.EQ_AIR_KEY_MODE_COLD:
	        	img = R.drawable.key_broad_cold;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_HOT:
	        	img = R.drawable.key_broad_hot;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_HUM:
	        	img = R.drawable.key_broad_hum_gray;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_WIND:
	        	img = R.drawable.key_broad_wind_gray;
	        	break;
	        case Key.EQ_AIR_KEY_MODE_AUTO:
	        	img = R.drawable.key_broad_auto_gray;
	        	break;
	        }
		}
		
		return img;
	}
	
	/*************红外转射频新增*************/
	public String KeyNameShowRFLamp(Context context,int key_value){
		// Only 0x33 (on) and 0x34 (off) have labels; any other value yields the empty string.
		String show_name = "";
		if (key_value == KEY_ID_LAMP_MULTI_BASE) {
			show_name = context.getString(R.string.plug_on);
		}else if (key_value== KEY_ID_LAMP_MULTI_BASE + 1) {
			show_name = context.getString(R.string.plug_off);
		}
		return show_name;
	}
	
	public String KeyNameShowRFCurtain(Context context,Key eq_key) {
		// Curtain ids 1, 2 and 3 map to open, close and stop; anything else yields the empty
		// string.
		String show_name = "";
		if (eq_key.key_id == KEY_ID_CURTAIN_OPEN) {
			show_name = context.getString(R.string.eq_curtain_btn_open);
		}else if (eq_key.key_id == KEY_ID_CURTAIN_CLOSE) {
			show_name = context.getString(R.string.eq_curtain_btn_close);
		}else if (eq_key.key_id == KEY_ID_CURTAIN_STOP) {
			show_name = context.getString(R.string.eq_curtain_btn_stop);
		}
		return show_name;
	}
	
	/**空调新加*/
	/**
	 * 按键关联的名字中格式为name:M1T24, 是空调模式 1, 设置温度是24度的命令
	 * @param eq_key
	 */
	public void initAirData(Context context,Key eq_key){
		// The check only needs M and T somewhere in the name, but the parse reads fixed positions:
		// index 1 is the mode digit and indexes 3 to 4 are the temperature, so M1T24 gives mode 1
		// and 24 degrees. A shorter name such as M1T5 throws StringIndexOutOfBoundsException, and
		// non-digits in those positions throw NumberFormatException.
		if (eq_key.name != null && eq_key.name.contains("M") && eq_key.name.contains("T")){
			eq_key.air_mod = Integer.parseInt(eq_key.name.substring(1, 2));
			eq_key.air_temper = Integer.parseInt(eq_key.name.substring(3, 5));
			// Both labels are built only after air_mod and air_temper are stored, because
			// getAirShowName reads those fields.
			eq_key.air_mod_name = showAirNewName(context, eq_key.air_mod);
			eq_key.air_show_name = getAirShowName(context, eq_key);
		}
	}
	
	public String AirName2KeyName(int mode,int temper) {
		String name = "";
		// For example, mode 2 with temperature 28 gives M2T28.
		name = String.format(EQ_AIR_KEY_NAME_FORMAT, mode,temper);
		return name;
	}
	
	public String KeyName2AirName(Context context,int mode,int temper) {
		String name = "";
		// Builds the same text as getAirShowName, but from explicit values rather than a parsed
		// key: mode label, then temperature, then unit string.
		name = showAirNewName(context,mode) + temper + context.getString(R.string.eq_air_temper_unit);
		return name;
	}
	
	
	public String showAirNewName(Context context,int mod){
		// Unknown modes keep this cold label as the default.
		String name = context.getString(R.string.eq_air_btn_cold);
		switch (mod) {
        case EQ_AIR_KEY_MODE_COLD:
        	name = context.getString(R.string.eq_air_btn_cold);
        	break;
        case EQ_AIR_KEY_MODE_HOT:
        	name = context.getString(R.string.eq_air_btn_hot);
        	break;
        case EQ_AIR_KEY_MODE_HUM:
        	name = context.getString(R.string.eq_air_btn_hum);
        	break;
        case EQ_AIR_KEY_MODE_WIND:
        	name = context.getString(R.string.eq_air_btn_wind);
        	break;
        case EQ_AIR_KEY_MODE_AUTO:
        	name = context.getString(R.string.eq_air_btn_auto);
        	break;
        }
		return name;
	}
	
	public String getAirShowName(Context context,Key eq_key){
		// Returns the raw name unchanged, possibly null, when it lacks M or T. Otherwise it builds
		// the label from air_mod and air_temper, which initAirData must already have set.
		String name = eq_key.name;
		if (eq_key.name != null && eq_key.name.contains("M") && eq_key.name.contains("T")) {
			name = eq_key.showAirNewName(context, eq_key.air_mod) + eq_key.air_temper
					+ context.getString(R.string.eq_air_temper_unit);
		}
		return name;
	}
}
