package com.ixnezo.clib;

import android.content.Context;
import android.os.Handler;

import com.galmevo.smarthome.R;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The device library as the app sees it. The Cl* calls come from CLibNative; this side keeps the
 * users that are logged in and looks devices, objects, areas and scenes up in them.
 * Results of asynchronous calls arrive later at handler as a Message whose Bundle holds the ints
 * "event", "obj_handle" and "err_no".
 */
public class CLib extends CLibNative {
	/** Result codes of synchronous calls */
	public static final int RS_OK = 0;
	public static final int RS_ERROR = -1;
	public static final int RS_NOT_INIT = -2;
	public static final int RS_NOT_SUPPORT = -3;
	public static final int RS_NOT_LOGIN = -4;
	public static final int RS_NOT_FOUND = -5;
	public static final int RS_INVALID_LICENSE = -6;
	public static final int RS_INVALID_PARAM = -7;
	public static final int RS_ERR_PASSWORD = -8;

	/** Receives the library's events; CLibService installs it. */
	public static Handler handler = null;
	/** The foreground activity's handler, to which CLibService forwards the events. */
	public static Handler ServiceHandler = null;
	/** Users that are logged in, or trying to; callers synchronize on it. */
	public static final ArrayList<UserInfo> UserList = new ArrayList<UserInfo>();

	/**
	 * Adds user, or replaces the entry that has the same UserHandle.
	 */
	public static void AddUser(UserInfo user) {
		synchronized (UserList) {
			for (int i = 0; i < UserList.size(); i++) {
				if (UserList.get(i).UserHandle == user.UserHandle) {
					UserList.set(i, user);
					return;
				}
			}
			UserList.add(user);
		}
	}

	/**
	 * The user whose handle is handle, or who holds a device or object with that handle.
	 */
	public static UserInfo UserLookup(int handle) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.UserHandle == handle)
					return user;
			}
			for (UserInfo user : UserList) {
				if (findDev(user, handle, true) != null)
					return user;
			}
		}
		return null;
	}

	/**
	 * The account's live session; an entry left by a failed login only when no other is logged in.
	 */
	public static UserInfo UserLookupbyUsername(String username) {
		UserInfo found = null;
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.username != null && user.username.equals(username)) {
					if (user.is_login)
						return user;
					if (found == null)
						found = user;
				}
			}
		}
		return found;
	}

	/**
	 * The user holding an object (slave, camera, equipment) with this handle, or the phone user
	 * whose handle it is.
	 */
	public static UserInfo UserLookupbyObjectHandle(int obj_handle) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.is_phone_user && user.UserHandle == obj_handle)
					return user;
				DevInfo dev = findDev(user, obj_handle, true);
				if (dev != null && dev.handle != obj_handle)
					return user;
			}
		}
		return null;
	}

	public static UserInfo UserLookupbyDeviceHandle(int dev_handle) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (findDev(user, dev_handle, false) != null)
					return user;
			}
		}
		return null;
	}

	/**
	 * The device whose handle is handle, or that holds an object with it. A device user's handle
	 * is the handle of its device, so it finds that device too; a phone user's handle finds the
	 * first device of its account.
	 */
	public static DevInfo DevLookup(int handle) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				DevInfo dev = findDev(user, handle, false);
				if (dev != null)
					return dev;
			}
			for (UserInfo user : UserList) {
				DevInfo dev = findDev(user, handle, true);
				if (dev != null)
					return dev;
			}
			for (UserInfo user : UserList) {
				if (user.is_phone_user && user.UserHandle == handle && user.dev != null && user.dev.length > 0)
					return user.dev[0];
			}
		}
		return null;
	}

	public static DevInfo DevLookup(long sn) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.dev == null)
					continue;
				for (DevInfo dev : user.dev) {
					if (dev != null && dev.sn == sn)
						return dev;
				}
			}
		}
		return null;
	}

	public static DevInfo DevLookupbyObjectHandle(int obj_handle) {
		return DevLookup(obj_handle);
	}

	public static Obj ObjLookupByHandle(int handle) {
		DevInfo dev = DevLookup(handle);
		return dev == null ? null : findObj(dev, handle);
	}

	/**
	 * Slaves of the device that can send infrared for an equipment (its link devices).
	 */
	public static ArrayList<Slave> ObjLookFor_Linkdevs(int handle) {
		DevInfo dev = DevLookup(handle);
		if (dev == null || dev.objs == null)
			return null;
		ArrayList<Slave> list = new ArrayList<Slave>();
		for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
			Slave slave = (Slave) dev.objs[i];
			if (slave.has_ir)
				list.add(slave);
		}
		return list;
	}

	public static Scene[] SceneListLookup(int handle) {
		DevInfo dev = DevLookup(handle);
		return dev == null ? null : dev.scenes;
	}

	/**
	 * The equipment of handle's device whose local_id is local_id, as alarm logs name it.
	 */
	public static Equipment EquipmentLookupByLocalID(int handle, int local_id) {
		DevInfo dev = DevLookup(handle);
		if (dev == null || dev.objs == null)
			return null;
		for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
			Equipment eq = (Equipment) dev.objs[i];
			if (eq.local_id == local_id)
				return eq;
		}
		return null;
	}

	public static Area getAreaByHandle(int dev_handle, int area_handle) {
		DevInfo dev = DevLookup(dev_handle);
		if (dev == null || dev.areas == null)
			return null;
		for (Area area : dev.areas) {
			if (area.area_handle == area_handle)
				return area;
		}
		return null;
	}

	/**
	 * The alarm logs stored on this phone for handle's device, newest first.
	 */
	public static List<AlarmMsg> getAlarmLogsByHandle(Context context, int handle) {
		DevInfo dev = DevLookup(handle);
		if (dev == null)
			return null;
		return SQLiteHelper.getInstance().get_logs(context, dev.sn);
	}

	/**
	 * Running state of a slave (load, versions, network, LAN clients); null for other objects.
	 */
	public static SlaveStatInfo clLookupSlaveStatInfo(int slave_handle) {
		if (!(ObjLookupByHandle(slave_handle) instanceof Slave))
			return null;
		return ClSlaveGetStatInfo(slave_handle);
	}

	/**
	 * Shows the text of a result code from a synchronous call as a toast.
	 */
	public static void showRSErro(Context context, int ret) {
		int text;
		switch (ret) {
		case RS_ERROR:
			text = R.string.rs_err_err;
			break;
		case RS_NOT_INIT:
			text = R.string.rs_err_init;
			break;
		case RS_NOT_SUPPORT:
			text = R.string.rs_err_not_supprt;
			break;
		case RS_NOT_LOGIN:
			text = R.string.rs_err_not_login;
			break;
		case RS_NOT_FOUND:
			text = R.string.rs_err_not_found;
			break;
		case RS_INVALID_LICENSE:
			text = R.string.rs_err_inva_licens;
			break;
		case RS_INVALID_PARAM:
			text = R.string.common_err_invlid_param;
			break;
		case RS_ERR_PASSWORD:
			text = R.string.sys_dev_err_pwd;
			break;
		default:
			text = R.string.common_err_unknow;
			break;
		}
		AlertToast.showAlert(context, context.getString(text));
	}

	/**
	 * Sends a learned key's signal; the result arrives as event 626 or 627.
	 */
	public static void onClickCtrl(Context context, int eq_handle, int key_id) {
		int ret = ClKeyCtrl(eq_handle, key_id);
		if (ret != RS_OK)
			showRSErro(context, ret);
	}

	/**
	 * Adds a key to an equipment; the result arrives as event 620 or 621.
	 */
	public static void EqAddKey(Context context, int eq_handle, int key_id, String name) {
		int ret = ClKeyAdd(eq_handle, key_id, name);
		if (ret != RS_OK)
			showRSErro(context, ret);
	}

	/**
	 * Renames a key; the result arrives as event 624 or 625.
	 */
	public static void EqModNameKey(Context context, int eq_handle, int key_id, String name) {
		int ret = ClKeyModifyName(eq_handle, key_id, name);
		if (ret != RS_OK)
			showRSErro(context, ret);
	}

	/**
	 * Deletes a key; the result arrives as event 622 or 623.
	 */
	public static void EqDelKey(Context context, int eq_handle, int key_id) {
		int ret = ClKeyDel(eq_handle, key_id);
		if (ret != RS_OK)
			showRSErro(context, ret);
	}

	/**
	 * The device of user whose handle is handle or, with objects, that holds an object with it.
	 */
	private static DevInfo findDev(UserInfo user, int handle, boolean objects) {
		if (user.dev == null)
			return null;
		for (DevInfo dev : user.dev) {
			if (dev == null)
				continue;
			if (dev.handle == handle)
				return dev;
			if (objects && findObj(dev, handle) != null)
				return dev;
		}
		return null;
	}

	private static Obj findObj(DevInfo dev, int handle) {
		if (dev.objs == null)
			return null;
		for (Obj obj : dev.objs) {
			if (obj != null && obj.handle == handle)
				return obj;
		}
		return null;
	}
}
