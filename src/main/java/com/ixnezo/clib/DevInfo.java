package com.ixnezo.clib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.galmevo.smarthome.BindPhoneTipActivity;
import com.galmevo.smarthome.R;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * One device of a user account. objs (num_objs entries) holds the device's objects in three
 * runs: objs[idx_slave .. idx_slave+num_slave) are Slave, objs[idx_usb_video ..
 * idx_usb_video+num_usb_video) are UsbVideo and objs[idx_equipment .. idx_equipment+num_equipment)
 * are Equipment. objs[0] is the device itself, a Slave (see Obj.is_main).
 */
public class DevInfo {
	/** 登录类型：普通（未启用手机绑定）、本机已绑定、本机未绑定（只能查看） */
	public static final int LT_NORMAL = 1;
	public static final int LT_BIND = 2;
	public static final int LT_UNBIND = 3;
	
	/** 网络类型：设备离线 */
	public static final int NT_DEVICE_OFFLINE = 3;
	
	/** 设备运行模式，同 LanDevInfo */
	public final static int DR_MODE_SLAVE = LanDevInfo.DR_MODE_SLAVE;
	public final static int DR_MODE_MASTER = LanDevInfo.DR_MODE_MASTER;
	public final static int DR_MODE_INDPD = LanDevInfo.DR_MODE_INDPD;
	
	public int handle;
	public long sn;
	public String name;             //登录名
	public String password;
	public String nickname;
	public int sub_type;            //设备类型，同 Slave.dev_type
	public int main_type;           //界面分组用
	public int lan_dev_subtype;     //局域网扫描到的设备类型
	public String vendor_id;
	
	public boolean is_login;
	public boolean is_online;
	public int last_err;
	public int login_type;
	public int net_type;
	
	public boolean has_ir;
	public boolean has_rf;
	public boolean has_db_rf;
	public boolean has_eq_gencode;
	public boolean has_eq_add_by_json;
	public boolean has_alarm;
	public boolean has_alarm_swich; //报警推送和短信分开设置
	public boolean has_area;
	public boolean has_scene;
	
	public int num_objs;
	public Obj []objs;
	public int idx_slave;
	public int num_slave;
	public int idx_usb_video;
	public int num_usb_video;
	public int idx_equipment;
	public int num_equipment;
	
	public Area []areas;
	public Scene []scenes;
	public String []phone_list;     //报警电话
	public IaAirCleaner aircleaner;
	
	public int unreadLogs;          //未读报警日志数，应用自己维护
	
	/**
	 * Nickname when set, otherwise the login name.
	 */
	public String getShowNickorName(){
		if (nickname != null && nickname.length() > 0)
			return nickname;
		return name;
	}
	
	/**
	 * Whether this device, or one of its slaves, can add any equipment type.
	 */
	public static boolean DevAllowAddEq(DevInfo dev){
		if (dev.has_ir || dev.has_rf || dev.has_alarm || dev.has_eq_add_by_json)
			return true;
		if (dev.objs != null) {
			for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave && i < dev.objs.length; i++) {
				if (dev.objs[i] instanceof Slave && ((Slave) dev.objs[i]).has_ir)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks that this phone may change the device that handle (a user, device or object handle)
	 * belongs to. A phone logged in as LT_UNBIND may only look: it gets a dialog offering to apply
	 * for binding and false. Any other login type, or an unknown handle, gives true.
	 */
	public static boolean checkLoginType(int handle, final Activity activity, Context context){
		final DevInfo dev = CLib.DevLookup(handle);
		if (dev == null || dev.login_type != LT_UNBIND)
			return true;
		new CustomDialog(activity).setTitle(context.getString(R.string.no_authority))
				.setMessage(context.getString(R.string.bind_phone_authority_tip))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.apply_bind), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						dialog.dismiss();
						Intent it = new Intent(activity, BindPhoneTipActivity.class);
						it.putExtra("handle", dev.handle);
						it.putExtra("login_type", dev.login_type);
						activity.startActivity(it);
					}
				}).setNegativeButton(context.getString(R.string.common_cancle), null).show();
		return false;
	}
	
	/**
	 * Picture of a device type (Slave.IJ_*); unknown types get device_unknown.
	 */
	public static int getDevImg(int type){
		int img;
		switch (type) {
		case Slave.IJ_001:
			img = R.drawable.device_001e;
			break;
		case Slave.IJ_003:
			img = R.drawable.device_003;
			break;
		case Slave.IJ_006:
			img = R.drawable.device_006;
			break;
		case Slave.IJ_007:
			img = R.drawable.device_007;
			break;
		case Slave.IJ_008:
			img = R.drawable.device_008;
			break;
		case Slave.IJ_807:
			img = R.drawable.device_807;
			break;
		case Slave.IJ_AIRCONDITION:
			img = R.drawable.dev_ia_airconditioner;
			break;
		case Slave.IJ_WATERHEATER:
			img = R.drawable.dev_ia_waterheater;
			break;
		case Slave.IJ_AIRHEATER:
			img = R.drawable.dev_ia_heater;
			break;
		case Slave.IJ_AIRCLEANER:
			img = R.drawable.dev_ia_aircleaner;
			break;
		case Slave.IJ_ELECTRICFAN:
			img = R.drawable.dev_ia_fan;
			break;
		default:
			img = R.drawable.device_unknown;
			break;
		}
		return img;
	}
	
	/**
	 * Line drawing of a device type for the learning screen; types without one get key_lean_dev.
	 */
	public static int getDevImgLine(int type){
		int img;
		switch (type) {
		case Slave.IJ_001:
			img = R.drawable.device_001e_line;
			break;
		case Slave.IJ_003:
			img = R.drawable.device_003_line;
			break;
		case Slave.IJ_006:
			img = R.drawable.device_006_line;
			break;
		case Slave.IJ_007:
			img = R.drawable.device_007_line;
			break;
		case Slave.IJ_008:
			img = R.drawable.device_008_line;
			break;
		case Slave.IJ_807:
			img = R.drawable.device_807_line;
			break;
		default:
			img = R.drawable.key_lean_dev;
			break;
		}
		return img;
	}
	
	/**
	 * An id for this phone, the same on every start: a name-based UUID of the build's fields. It
	 * is also written to ihome_p_uuid.txt on external storage, where a bind request reads it.
	 */
	public static String getUUID(){
		String seed = Build.BRAND + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/"
				+ Build.DEVICE + "/" + Build.BOARD + "/" + Build.FINGERPRINT;
		String uuid = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
		try {
			FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ihome_p_uuid.txt"));
			try {
				out.write(uuid.getBytes("utf-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uuid;
	}
}
