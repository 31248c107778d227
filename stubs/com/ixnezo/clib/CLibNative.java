package com.ixnezo.clib;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the maker's native device library behind CLib (its Cl* calls) and for the
 * gateways, cameras, plugs, appliances and cloud service it talks to, none of which can be had
 * here. It serves the devices listed in devices.json (read from the class path at ClInit), keeps
 * their state in memory, answers asynchronous calls later with a Message to CLib.handler (Bundle
 * ints "event", "obj_handle", "err_no") and refuses what a device would refuse. The verification
 * code that would go out by SMS is written to the log.
 *
 * Events: 0 done, 2/3 logged in with the device offline/online, 4 device info changed, 5/6
 * password, 7/8 nickname, 9/10 alarm phone, 11 login failed (UserInfo.last_err: 1 unknown serial,
 * 3 wrong password, 4 phone not registered, 5 phone not bound, 6 bound list full), 12/13 register
 * code sent/failed, 14/15 reset code sent/failed, 16/17 code right/wrong, 18/19 bind applied/done,
 * 20/21/22 bind request list/bound list/operation result, 24 phone already registered, 30 weather,
 * 31/32 city or slave name set/refused, 202 video frame, 203 camera sound, 205/207 video timers
 * set/deleted, 401 plug info, 402 on/off,
 * 403/405 plug timer set/deleted, 406 meter cleared, 502 new alarm logs, 503 alarm push, 601..606
 * equipment add/delete/modify ok/fail, 620..627 key add/delete/modify/control ok/fail, 641..653
 * key learning, 701..706 area add/delete/modify ok/fail, 801 scene timers changed, 802..809 scene
 * add/delete/modify/run ok/fail, 810/812/814 scene timer added/modified/deleted, 901 LAN probe list,
 * 1003..1012 air cleaner power/speed/timer/ultra/anion ok and fail.
 */
public class CLibNative {
	private static final String TAG = "CLibStub";
	/** Milliseconds before an answer arrives */
	private static final int DELAY = 200;
	private static final int MAX_ALARM_PHONES = 5;
	private static final int MAX_BIND_PHONES = 5;
	/** Milliseconds that a slave takes to start again */
	private static final int REBOOT_TIME = 5000;

	/** One device and what the stand-in keeps for it beside its DevInfo */
	private static class Device {
		DevInfo info = new DevInfo();
		String password;
		String city = "";
		boolean lan;
		List<Slave> slaves = new ArrayList<Slave>();
		List<Equipment> eqs = new ArrayList<Equipment>();
		List<Area> areas = new ArrayList<Area>();
		List<Scene> scenes = new ArrayList<Scene>();
		List<String> phones = new ArrayList<String>();
		Map<Integer, String> slavePasswords = new HashMap<Integer, String>();
		List<AlarmMsg> logs = new ArrayList<AlarmMsg>();
		List<AlarmMsg> pushes = new ArrayList<AlarmMsg>();
		List<Integer> pushDelays = new ArrayList<Integer>();
		int expectUuid;
		boolean allowNormal = true;
		List<BindPhoneItem> bound = new ArrayList<BindPhoneItem>();
		List<BindPhoneItem> requests = new ArrayList<BindPhoneItem>();
		BindPhoneResult opResult;
		/** RF equipment that the gateway hears and a scan adds */
		JSONArray heard;
	}

	private static class PhoneAccount {
		String password;
		List<Long> sns = new ArrayList<Long>();
	}

	private static boolean inited = false;
	private static int nextHandle;
	private static String phoneUuid = "";
	private static final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
	private static final Map<String, PhoneAccount> phones = new HashMap<String, PhoneAccount>();
	private static final Map<String, String[]> pendingCodes = new HashMap<String, String[]>();
	private static final Map<Integer, UserInfo> sessions = new HashMap<Integer, UserInfo>();
	private static final Map<String, EnvMonitorInfo> weather = new HashMap<String, EnvMonitorInfo>();
	private static EnvProvinceInfo[] provinces = new EnvProvinceInfo[0];
	private static final Map<Integer, PlugInfo> plugs = new HashMap<Integer, PlugInfo>();
	/** Per plug: the uptime (ms) of its last meter reading, and the energy not counted yet (V * 0.1 A * ms) */
	private static final Map<Integer, long[]> meters = new HashMap<Integer, long[]>();
	/** Per plug: the query that answers it at the asked period */
	private static final Map<Integer, Runnable> plugQueries = new HashMap<Integer, Runnable>();
	private static final Map<Integer, VideoInfo> videos = new HashMap<Integer, VideoInfo>();
	private static final Map<Integer, KeyLearn> learning = new HashMap<Integer, KeyLearn>();
	private static final Map<Integer, Key> learningKey = new HashMap<Integer, Key>();
	/** User handles whose learning holds a caught or generated code, not saved yet */
	private static final Set<Integer> learnCaught = new HashSet<Integer>();
	private static LanDevInfo[] probeList = null;
	private static final TrafficStat traffic = new TrafficStat();
	/** The same counts per kind of exchange: event / 100 (0 accounts, 2 video, 4 plugs, 5 alarms, 6 equipment, 7 areas, 8 scenes, 9 LAN, 10 air cleaner) */
	private static final TrafficStat[] trafficKinds = new TrafficStat[11];
	static {
		for (int i = 0; i < trafficKinds.length; i++)
			trafficKinds[i] = new TrafficStat();
	}
	private static CLibInfo clibInfo;
	/** The newest app that the maker's server offers, told to every login */
	private static SoftNewestVersionInfo newestApp;
	private static Handler later;

	/*************************** start ***************************/

	/**
	 * Loads devices.json and forgets every session, so each call starts from the data as shipped.
	 */
	public static int ClInit(int zone, int flags, byte[] uuid, String path) {
		if (later != null)
			later.removeCallbacksAndMessages(null);
		later = new Handler(Looper.getMainLooper());
		devices.clear();
		phones.clear();
		pendingCodes.clear();
		sessions.clear();
		weather.clear();
		plugs.clear();
		meters.clear();
		plugQueries.clear();
		videos.clear();
		streams.clear();
		learning.clear();
		learningKey.clear();
		learnCaught.clear();
		probeList = null;
		nextHandle = 0x10001;
		phoneUuid = uuid == null ? "" : new String(uuid);
		try {
			load(new JSONObject(readData()));
		} catch (Exception e) {
			Log.e(TAG, "devices.json unreadable", e);
			return CLib.RS_ERROR;
		}
		inited = true;
		return CLib.RS_OK;
	}

	public static CLibInfo ClGetInfo() {
		if (clibInfo == null) {
			Limit limit = new Limit();
			limit.max_user_name_len = 32;
			limit.max_user_passwd_len = 32;
			limit.max_scene_name_len = 32;
			limit.max_scene_timer_name_len = 32;
			limit.max_record_timer_name_len = 32;
			limit.max_008_timer_name_len = 32;
			limit.max_scene = 16;
			limit.max_scene_timer = 8;
			limit.max_record_timer = 8;
			limit.max_008_timer = 8;
			limit.max_alarm_msg_len = 64;
			limit.max_mod_name_len = 32;
			limit.max_area = 16;
			limit.max_area_name_len = 32;
			limit.max_equipment = 64;
			limit.max_eq_name_len = 32;
			limit.max_key_of_eq = 32;
			limit.max_key_name_len = 32;
			limit.max_phone_model_len = 32;
			limit.max_belter_user = 8;
			limit.max_belter_user_name_len = 32;
			limit.max_wifi_ssid_len = 32;
			limit.max_wifi_passwd_len = 64;
			limit.max_bind_name_len = 32;
			limit.max_bind_message_len = 64;
			int[][] sizes = {{320, 240}, {640, 480}, {1280, 720}};
			limit.video_param = new VideoParam[sizes.length];
			for (int i = 0; i < sizes.length; i++) {
				limit.video_param[i] = new VideoParam();
				limit.video_param[i].width = sizes[i][0];
				limit.video_param[i].height = sizes[i][1];
				limit.video_param[i].fps = new int[] { 5, 10, 15 };
			}
			clibInfo = new CLibInfo();
			clibInfo.limit = limit;
		}
		return clibInfo;
	}

	/** Devices on the LAN answer the probe; event 901 tells that the list is ready. */
	public static int ClStartProbeDevices() {
		List<LanDevInfo> list = new ArrayList<LanDevInfo>();
		for (Device d : devices.values()) {
			if (!d.lan)
				continue;
			LanDevInfo lan = new LanDevInfo();
			lan.dev_sn = d.info.sn;
			lan.dev_type = d.info.sub_type;
			lan.dev_run_mode = d.slaves.isEmpty() ? LanDevInfo.DR_MODE_INDPD : LanDevInfo.DR_MODE_MASTER;
			lan.last_alive_time = now();
			list.add(lan);
		}
		probeList = list.toArray(new LanDevInfo[list.size()]);
		send(901, 0, 0);
		return CLib.RS_OK;
	}

	public static LanDevInfo[] ClGetProbeList() {
		return probeList;
	}

	/** Milliseconds of sending before the devices waiting for a network have heard it */
	private static final int CONFIG_DELAY = 5000;
	private static boolean configuring;

	/**
	 * Sends the Wi-Fi name and password; unless stopped first, every offline device then joins
	 * that network: it comes online and onto the LAN, the probe list is renewed (901) and the
	 * sessions holding it get event 4.
	 */
	public static int ClStartSmartConfig(String ssid, String password) {
		if (ssid == null || ssid.length() == 0)
			return CLib.RS_INVALID_PARAM;
		Log.i(TAG, "smart config sends ssid " + ssid);
		configuring = true;
		later.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!configuring)
					return;
				for (Device d : devices.values()) {
					if (d.info.is_online)
						continue;
					d.info.is_online = true;
					d.info.net_type = 1;
					d.lan = true;
					for (Slave slave : d.slaves) {
						if (slave.status == Obj.BMS_UNBIND)
							continue;
						slave.status = Obj.BMS_BIND_ONLINE;
						slave.online = 1;
						slave.conn_internet = 1;
					}
					for (UserInfo user : sessions.values()) {
						for (int i = 0; user.dev != null && i < user.dev.length; i++) {
							if (user.dev[i] == d.info)
								send(4, user.UserHandle, 0);
						}
					}
				}
				ClStartProbeDevices();
			}
		}, CONFIG_DELAY);
		return CLib.RS_OK;
	}

	public static int ClStopSmartConfig() {
		configuring = false;
		return CLib.RS_OK;
	}

	public static void ClSetPhoneBackground(boolean background) {
	}

	public static void ClSetTrafficStatEnable(boolean enable) {
	}

	/** Bytes the stand-in "sent" and "received": one message each way per call and event. */
	public static TrafficStat ClGetTrafficStat(boolean clear) {
		return copy(traffic, clear);
	}

	public static TrafficStat[] ClGetTrafficStatDetails(boolean clear) {
		TrafficStat[] stats = new TrafficStat[trafficKinds.length];
		for (int i = 0; i < stats.length; i++)
			stats[i] = copy(trafficKinds[i], clear);
		return stats;
	}

	private static TrafficStat copy(TrafficStat from, boolean clear) {
		TrafficStat stat = new TrafficStat();
		stat.tx_bytes = from.tx_bytes;
		stat.rx_bytes = from.rx_bytes;
		stat.tx_pkts = from.tx_pkts;
		stat.rx_pkts = from.rx_pkts;
		if (clear)
			from.tx_bytes = from.rx_bytes = from.tx_pkts = from.rx_pkts = 0;
		return stat;
	}

	/*************************** users ***************************/

	/**
	 * Starts a login by device serial number or by phone number; the outcome comes as event 3 (2
	 * when the device is offline) or 11 with user.last_err. A name that already has a session
	 * gives that session's handle and RS_ERROR, and the caller logs in again.
	 */
	public static int ClUserLogin(UserInfo user, String username, String password, int flags) {
		if (!inited)
			return CLib.RS_NOT_INIT;
		if (username == null || username.length() == 0 || password == null)
			return CLib.RS_INVALID_PARAM;
		user.username = username;
		user.password = password;
		user.is_phone_user = phones.containsKey(username) || username.matches("1\\d{10}");
		for (UserInfo old : sessions.values()) {
			if (username.equals(old.username)) {
				user.UserHandle = old.UserHandle;
				sessions.put(old.UserHandle, user);
				return CLib.RS_ERROR;
			}
		}
		Device d = user.is_phone_user ? null : devices.get(parseSn(username));
		user.UserHandle = d != null ? d.info.handle : newHandle();
		sessions.put(user.UserHandle, user);
		checkLogin(user.UserHandle);
		return CLib.RS_OK;
	}

	public static int ClUserRelogin(int user_handle) {
		if (!sessions.containsKey(user_handle))
			return CLib.RS_NOT_FOUND;
		checkLogin(user_handle);
		return CLib.RS_OK;
	}

	public static int ClUserLogout(int user_handle) {
		UserInfo user = sessions.remove(user_handle);
		if (user == null)
			return CLib.RS_NOT_FOUND;
		user.is_login = false;
		return CLib.RS_OK;
	}

	/** The session, its devices' scenes filled anew, as the library fills fresh objects on each read. */
	public static UserInfo ClUserGetInfo(int user_handle) {
		UserInfo user = sessions.get(user_handle);
		for (int i = 0; user != null && user.dev != null && i < user.dev.length; i++)
			sync(devices.get(user.dev[i].sn));
		return user;
	}

	/** Checks the password of the device whose handle this is, else of the phone account. */
	public static boolean ClUserSamePassword(int handle, String password) {
		Device d = deviceWithHandle(handle);
		if (d != null)
			return d.password.equals(password);
		UserInfo user = sessionOf(handle);
		return user != null && user.password != null && user.password.equals(password);
	}

	/** Changes the password of the device whose handle this is, else of the phone account; event 5 or 6. */
	public static int ClUserModifyPassword(int handle, String password) {
		UserInfo user = sessionOf(handle);
		if (user == null || !user.is_login)
			return CLib.RS_NOT_LOGIN;
		if (password == null || password.length() == 0) {
			send(6, handle, 0);
			return CLib.RS_OK;
		}
		Device d = deviceWithHandle(handle);
		if (d != null) {
			d.password = password;
			d.info.password = password;
		} else {
			phones.get(user.username).password = password;
		}
		// a phone account keeps its own password when one of its devices changes
		if (d == null || !user.is_phone_user)
			user.password = password;
		send(5, handle, 0);
		return CLib.RS_OK;
	}

	/** Changes the password that a phone account uses for one of its devices. */
	public static int ClUserModifyLogin(int dev_handle, String password, int flags) {
		Device d = deviceOf(dev_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (password == null || password.length() == 0)
			return CLib.RS_INVALID_PARAM;
		d.info.password = password;
		d.info.last_err = password.equals(d.password) ? 0 : 3;
		// With a wrong password the device refuses the login
		d.info.is_login = d.info.last_err == 0;
		d.info.is_online = d.info.is_login && d.info.net_type != DevInfo.NT_DEVICE_OFFLINE;
		send(4, dev_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClUserModifyNickname(int dev_handle, String nickname) {
		Device d = deviceOf(dev_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (nickname == null || nickname.trim().length() == 0) {
			send(8, dev_handle, 0);
			return CLib.RS_OK;
		}
		d.info.nickname = nickname;
		send(7, dev_handle, 0);
		send(4, dev_handle, 0);
		return CLib.RS_OK;
	}

	/** Sends a registration code to a new phone number (event 12, or 24 when it is taken). */
	public static int ClUserRegister(String phone, int flags) {
		if (phone == null || !phone.matches("1\\d{10}"))
			return CLib.RS_INVALID_PARAM;
		if (phones.containsKey(phone)) {
			send(24, 0, 0);
			return CLib.RS_OK;
		}
		sendCode(phone, false);
		send(12, 0, 0);
		return CLib.RS_OK;
	}

	/** Sends a code for a new password (event 14, or 15 when the number is not registered). */
	public static int ClUserResetPasswd(String phone, int flags) {
		if (phone == null || !phone.matches("1\\d{10}"))
			return CLib.RS_INVALID_PARAM;
		if (!phones.containsKey(phone)) {
			send(15, 0, 0);
			return CLib.RS_OK;
		}
		sendCode(phone, true);
		send(14, 0, 0);
		return CLib.RS_OK;
	}

	/**
	 * Checks the code sent to phone and then registers the account or sets its new password
	 * (event 16); a wrong code gives 17, no code asked for or an empty password 13.
	 */
	public static int ClUserSendVcode(String phone, String password, String vcode, int flags) {
		String[] pending = pendingCodes.get(phone);
		if (pending == null || password == null || password.length() == 0) {
			send(13, 0, 0);
			return CLib.RS_OK;
		}
		if (!pending[0].equals(vcode)) {
			send(17, 0, 0);
			return CLib.RS_OK;
		}
		pendingCodes.remove(phone);
		PhoneAccount account = phones.get(phone);
		if (account == null) {
			account = new PhoneAccount();
			phones.put(phone, account);
		}
		account.password = password;
		send(16, 0, 0);
		return CLib.RS_OK;
	}

	/**
	 * Adds a device to a phone account by serial number and device password; int_out is its
	 * handle.
	 */
	public static OperResult ClUserAddDev(int user_handle, String username, String password) {
		OperResult result = new OperResult();
		UserInfo user = sessions.get(user_handle);
		Device d = devices.get(parseSn(username));
		if (user == null || !user.is_phone_user || !user.is_login)
			result.ret = CLib.RS_NOT_LOGIN;
		else if (d == null)
			result.ret = CLib.RS_NOT_FOUND;
		else if (!d.password.equals(password))
			result.ret = CLib.RS_ERR_PASSWORD;
		else {
			List<Long> sns = phones.get(user.username).sns;
			if (!sns.contains(d.info.sn))
				sns.add(d.info.sn);
			d.info.password = password;
			fillUser(user);
			result.ret = CLib.RS_OK;
			result.out_data_type = 1;
			result.int_out = d.info.handle;
			send(4, user_handle, 0);
		}
		return result;
	}

	public static int ClUserDelDev(int dev_handle) {
		Device d = deviceOf(dev_handle);
		for (UserInfo user : sessions.values()) {
			if (d != null && user.is_phone_user && user.is_login && phones.get(user.username).sns.remove(d.info.sn)) {
				fillUser(user);
				send(4, user.UserHandle, 0);
				return CLib.RS_OK;
			}
		}
		return CLib.RS_NOT_FOUND;
	}

	/** Tells from which alarm log uuid on the phone lacks logs; older ones are not sent again. */
	public static int ClUserSetNotifyExpect(int dev_handle, long sn, int uuid) {
		Device d = devices.get(sn);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		d.expectUuid = uuid;
		if (!d.logs.isEmpty() && d.logs.get(d.logs.size() - 1).alarm_uuid >= uuid)
			send(502, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** The alarm logs that the phone has not had yet; they count as had afterwards. */
	public static AlarmMsgList ClGetAlarmMsg(int handle) {
		Device d = deviceOf(handle);
		if (d == null)
			return null;
		List<AlarmMsg> list = new ArrayList<AlarmMsg>();
		for (AlarmMsg msg : d.logs) {
			if (msg.alarm_uuid >= d.expectUuid)
				list.add(msg);
		}
		if (!list.isEmpty())
			d.expectUuid = list.get(list.size() - 1).alarm_uuid + 1;
		AlarmMsgList result = new AlarmMsgList();
		result.dev_sn = d.info.sn;
		result.msg = list.toArray(new AlarmMsg[list.size()]);
		return result;
	}

	public static int ClUserAddAlarmPhone(int handle, String phone) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (phone == null || phone.length() == 0 || d.phones.contains(phone))
			send(10, handle, 0);
		else if (d.phones.size() >= MAX_ALARM_PHONES)
			send(10, handle, 40);
		else {
			d.phones.add(phone);
			sync(d);
			send(9, handle, 0);
			send(4, handle, 0);
		}
		return CLib.RS_OK;
	}

	public static int ClUserDelAlarmPhone(int handle, String phone) {
		Device d = deviceOf(handle);
		if (d == null || !d.phones.remove(phone))
			return CLib.RS_NOT_FOUND;
		for (Equipment eq : d.eqs) {
			if (eq.alarm_info != null) {
				eq.alarm_info.phone_list = without(eq.alarm_info.phone_list, phone);
				eq.alarm_info.phone_num = eq.alarm_info.phone_list.length;
			}
		}
		sync(d);
		send(4, handle, 0);
		return CLib.RS_OK;
	}

	/*************************** bound phones ***************************/

	/** This phone asks to be bound: at once when the device binds no phone yet (19), else 18. */
	public static int ClUserBindPhone(int handle, BindPhoneItem item) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		BindPhoneItem mine = new BindPhoneItem();
		mine.bind_name = item.bind_name;
		mine.bind_message = item.bind_message;
		mine.phone_number = item.phone_number;
		mine.phone_model = item.phone_model;
		mine.bind_uuid = phoneUuid;
		mine.timestamp = timestamp(now());
		if (d.bound.size() >= MAX_BIND_PHONES) {
			UserInfo user = sessionOf(handle);
			if (user != null)
				user.last_err = 6;
			send(11, handle, 6);
		} else if (d.bound.isEmpty()) {
			d.bound.add(mine);
			d.info.login_type = DevInfo.LT_BIND;
			send(19, handle, 0);
		} else {
			removeUuid(d.requests, phoneUuid);
			d.requests.add(mine);
			send(18, handle, 0);
		}
		return CLib.RS_OK;
	}

	public static int ClUserBindPhoneAllowNormal(int handle, boolean allow) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		d.allowNormal = allow;
		send(0, handle, 0);
		return CLib.RS_OK;
	}

	/** Accepts or denies a bind request by uuid; the result comes as event 22. */
	public static int ClUserBindPhoneOperation(int handle, int action, String uuid) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		BindPhoneResult result = new BindPhoneResult();
		BindPhoneItem done = find(d.bound, uuid);
		BindPhoneItem request = find(d.requests, uuid);
		if (done != null) {
			result.err_code = 7;
			result.bind_name = done.bind_name;
			result.bind_message = done.bind_message;
			result.timestamp = done.timestamp;
			d.requests.remove(request);
		} else if (request == null) {
			result.err_code = 1;
		} else if (action == BindPhone.BIND_PHONE_ACCEPT && d.bound.size() >= MAX_BIND_PHONES) {
			result.err_code = 6;
		} else {
			d.requests.remove(request);
			if (action == BindPhone.BIND_PHONE_ACCEPT)
				d.bound.add(request);
		}
		d.opResult = result;
		send(22, handle, 0);
		return CLib.RS_OK;
	}

	public static int ClUserBindPhoneQuery(int handle) {
		send(21, handle, 0);
		return CLib.RS_OK;
	}

	public static int ClUserBindPhoneRequestQuery(int handle) {
		send(20, handle, 0);
		return CLib.RS_OK;
	}

	/** Phones bound to the device; items is null when there are none. */
	public static BindPhone ClUserGetBindPhoneList(int handle) {
		Device d = deviceOf(handle);
		return d == null ? null : bindPhone(d, d.bound);
	}

	/** Requests waiting for an answer; items is null when there are none. */
	public static BindPhone ClUserGetBindPhoneRequestList(int handle) {
		Device d = deviceOf(handle);
		return d == null ? null : bindPhone(d, d.requests);
	}

	public static BindPhoneResult ClUserGetBindPhoneOpResult(int handle) {
		Device d = deviceOf(handle);
		return d == null ? null : d.opResult;
	}

	/*************************** slaves ***************************/

	/** Binds a slave with its password; a wrong one leaves it binding with bind_error 1. */
	public static int ClSlaveBind(int slave_handle, String password) {
		Device d = deviceOf(slave_handle);
		if (d == null || !(objOf(d, slave_handle) instanceof Slave))
			return CLib.RS_NOT_FOUND;
		Slave slave = (Slave) objOf(d, slave_handle);
		if (password != null && password.equals(d.slavePasswords.get(slave_handle))) {
			slave.status = Obj.BMS_BIND_ONLINE;
			slave.online = 1;
			slave.bind_error = 0;
		} else {
			slave.status = Obj.BMS_BINDING;
			slave.bind_error = 1;
		}
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClSlaveUnbind(int slave_handle) {
		Device d = deviceOf(slave_handle);
		if (d == null || !(objOf(d, slave_handle) instanceof Slave))
			return CLib.RS_NOT_FOUND;
		Slave slave = (Slave) objOf(d, slave_handle);
		slave.status = Obj.BMS_UNBIND;
		slave.bind_error = 0;
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClSlaveModifyName(int slave_handle, String name) {
		Device d = deviceOf(slave_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.length() == 0) {
			send(32, slave_handle, 0);
			return CLib.RS_OK;
		}
		objOf(d, slave_handle).name = name;
		send(31, slave_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** An online slave goes offline while it starts again and is back REBOOT_TIME later (4). */
	public static int ClSlaveReboot(int slave_handle) {
		final Device d = deviceOf(slave_handle);
		if (d == null || !(objOf(d, slave_handle) instanceof Slave))
			return CLib.RS_NOT_FOUND;
		final Slave slave = (Slave) objOf(d, slave_handle);
		if (slave.status != Obj.BMS_BIND_ONLINE)
			return CLib.RS_ERROR;
		ClVideoStop(slave_handle);
		slave.status = Obj.BMS_BIND_OFFLINE;
		slave.online = 0;
		send(4, d.info.handle, 0);
		later.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (slave.status != Obj.BMS_BIND_OFFLINE)
					return;
				slave.status = Obj.BMS_BIND_ONLINE;
				slave.online = 1;
				slave.uptime = now();
				send(4, d.info.handle, 0);
			}
		}, REBOOT_TIME);
		return CLib.RS_OK;
	}

	/** Running state of a slave, as the device reports it. */
	public static SlaveStatInfo ClSlaveGetStatInfo(int slave_handle) {
		Device d = deviceOf(slave_handle);
		if (d == null || !(objOf(d, slave_handle) instanceof Slave))
			return null;
		Slave slave = (Slave) objOf(d, slave_handle);
		SlaveStatInfo stat = new SlaveStatInfo();
		stat.sn = slave.sn;
		stat.slaveHandle = slave.handle;
		// hundredths of a percent
		stat.cpu = 1200;
		stat.mem = 3500;
		stat.softVersion = slave.soft_version;
		stat.upgradeVersion = slave.upgrade_version;
		stat.uptime = now() - slave.uptime;
		stat.onlinetime = stat.uptime;
		stat.connInterntTime = stat.uptime;
		stat.ssidString = "Home-WiFi";
		stat.wifiPasswdString = "12345678";
		stat.lanInfo = iface(0xC0A80101);
		stat.wanInfo = iface(0xC0A8010A);
		LanClient client = new LanClient();
		client.cliName = "phone";
		client.cliIp = 0xC0A80164;
		client.cliMacString = "00:11:22:33:44:55";
		client.cliIsFromWifi = true;
		stat.clients = new LanClient[] { client };
		return stat;
	}

	/*************************** equipment and keys ***************************/

	/** Adds an equipment to the device that handle names; event 601, or 602 for an empty name. */
	public static int ClEqAdd(int handle, EquipmentAddInfo add) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (add.name == null || add.name.trim().length() == 0) {
			send(602, handle, 0);
			return CLib.RS_OK;
		}
		Equipment eq = newEquipment(d, add.dev_type, add.name);
		eq.infr_slave_handle = add.eq_001e_handle;
		eq.group_num = add.group_num;
		eq.is_more_ctrl = add.is_more_ctrl;
		setArea(d, eq, add.area_handle);
		sync(d);
		send(601, handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqDel(int eq_handle) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		d.eqs.remove(eq);
		setArea(d, eq, 0);
		sync(d);
		send(603, eq_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqModifyName(int eq_handle, String name) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0) {
			send(606, eq_handle, 0);
			return CLib.RS_OK;
		}
		eq.name = name;
		send(605, eq_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** Moves an equipment or a slave (a camera) into an area. */
	public static int ClAppliancesChangeArea(int eq_handle, int area_handle) {
		Device d = deviceOf(eq_handle);
		Obj eq = d == null ? null : objOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		setArea(d, eq, area_handle);
		sync(d);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqSetAlarmAssist001e(int eq_handle, int slave_handle) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		eq.infr_slave_handle = slave_handle;
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** Turns an RF equipment's repeating of signals on or off. */
	public static int ClDbEquipmentSetRepeat(int eq_handle, boolean on) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		eq.rf_repeater_on = on;
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClRefreshEquipmentStat(int eq_handle) {
		Device d = deviceOf(eq_handle);
		if (eqOf(d, eq_handle) == null)
			return CLib.RS_NOT_FOUND;
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** Adds the RF equipment that the gateway has heard (rf_heard in devices.json) once; event 4. */
	public static int ClUserScanDbRfEquipment(int handle) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		for (int i = 0; d.heard != null && i < d.heard.length(); i++) {
			JSONObject heard = d.heard.optJSONObject(i);
			newEquipment(d, heard.optInt("type"), heard.optString("name")).group_num = heard.optInt("group_num");
		}
		d.heard = null;
		sync(d);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqEnableAlarmPush(int eq_handle, boolean enable) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		alarm.push_enable = enable;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqEnableAlarmSms(int eq_handle, boolean enable) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		alarm.sms_enable = enable;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqSetAlarmMsg(int eq_handle, String msg) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		alarm.alarm_msg = msg;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	/** Sets which of the device's alarm phones this alarm calls; event 605, or 606. */
	public static int ClEqSetAlarmPhones(int eq_handle, String[] list, int count) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		Device d = deviceOf(eq_handle);
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; list != null && i < count && i < list.length; i++) {
			if (!d.phones.contains(list[i])) {
				send(606, eq_handle, 0);
				return CLib.RS_OK;
			}
			chosen.add(list[i]);
		}
		alarm.phone_list = chosen.toArray(new String[chosen.size()]);
		alarm.phone_num = chosen.size();
		send(605, eq_handle, 0);
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqLinkageSceneSet(int eq_handle, int scene_handle) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null || sceneOf(deviceOf(eq_handle), scene_handle) == null)
			return CLib.RS_NOT_FOUND;
		alarm.scene = scene_handle;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClEqLinkageSceneDel(int eq_handle, int scene_handle) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		alarm.scene = 0;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	/** Binds sound-and-light alarms (type 120) to an alarm and turns them on or off. */
	public static int ClEqBindSoundLight(int eq_handle, boolean on, int[] soundlines) {
		AlarmInfo alarm = alarmOf(eq_handle);
		if (alarm == null)
			return CLib.RS_NOT_FOUND;
		Device d = deviceOf(eq_handle);
		for (int h : soundlines) {
			Equipment sl = eqOf(d, h);
			if (sl == null || sl.dev_type != 120)
				return CLib.RS_INVALID_PARAM;
		}
		alarm.soundline_on = on ? 1 : 0;
		alarm.soundline = soundlines.clone();
		alarm.soundline_num = soundlines.length;
		send(4, eq_handle, 0);
		return CLib.RS_OK;
	}

	/** Adds a key (event 620); adding one that is there already also answers 620. */
	public static int ClKeyAdd(int eq_handle, int key_id, String name) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0) {
			send(621, eq_handle, 0);
			return CLib.RS_OK;
		}
		if (keyOf(eq, key_id) == null)
			addKey(eq, key_id, name, false);
		send(620, eq_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClKeyDel(int eq_handle, int key_id) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		Key key = keyOf(eq, key_id);
		if (key == null) {
			send(623, eq_handle, 0);
			return CLib.RS_OK;
		}
		List<Key> keys = new ArrayList<Key>();
		for (Key k : eq.key) {
			if (k != key)
				keys.add(k);
		}
		setKeys(eq, keys);
		send(622, eq_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClKeyModifyName(int eq_handle, int key_id, String name) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		Key key = keyOf(eq, key_id);
		if (key == null || name == null || name.trim().length() == 0) {
			send(625, eq_handle, 0);
			return CLib.RS_OK;
		}
		key.name = name;
		send(624, eq_handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/**
	 * Sends a key's signal; a key not learned yet, or an offline device, answers 627. An RF
	 * curtain (152) reports its new position in group_state: open (1) 100, close (2) 0.
	 */
	public static int ClKeyCtrl(int eq_handle, int key_id) {
		Device d = deviceOf(eq_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		Key key = keyOf(eq, key_id);
		boolean sent = key != null && key.had_learned && d.info.is_online;
		send(sent ? 626 : 627, eq_handle, 0);
		if (sent && eq.dev_type == 152 && (key_id == Key.KEY_ID_CURTAIN_OPEN || key_id == Key.KEY_ID_CURTAIN_CLOSE)) {
			eq.group_state = key_id == Key.KEY_ID_CURTAIN_OPEN ? 100 : 0;
			send(4, d.info.handle, 0);
		}
		return CLib.RS_OK;
	}

	/*************************** key learning ***************************/

	public static int ClKeyLearnSetCallback(int user_handle) {
		return deviceOf(user_handle) == null ? CLib.RS_NOT_LOGIN : CLib.RS_OK;
	}

	/**
	 * Starts learning key_id of an equipment (or, with Key.KEY_ID_ALARM, an alarm's own signal,
	 * which it keeps at once): 641, then 642 when the signal has been caught (when learn_code_by is
	 * 1 the gateway makes the code instead, see ClKeyLearnGenCode). A key keeps its code when saved.
	 */
	public static int ClKeyLearnStart(int user_handle, int eq_handle, int key_id, int learn_code_by) {
		Device d = deviceOf(user_handle);
		Equipment eq = eqOf(d, eq_handle);
		if (eq == null)
			return CLib.RS_NOT_FOUND;
		Key key = keyOf(eq, key_id);
		boolean alarm = key == null && key_id == Key.KEY_ID_ALARM && eq.alarm_info != null;
		if (alarm) {
			key = new Key();
			key.key_id = key_id;
			key.eq_handle = eq.handle;
		}
		if (key == null)
			return CLib.RS_NOT_FOUND;
		if (!d.info.is_online)
			return CLib.RS_ERROR;
		KeyLearn learn = new KeyLearn();
		learn.remain_time = 30;
		learn.min_ajust_value = -5;
		learn.max_ajust_value = 5;
		learning.put(user_handle, learn);
		learningKey.put(user_handle, key);
		learnCaught.remove(user_handle);
		send(641, user_handle, 0);
		if (learn_code_by != Key.KLM_LEARN_CODE_BY_EQUIPMENT) {
			learnCaught.add(user_handle);
			if (alarm)
				eq.alarm_info.isLearned = true;
			send(642, user_handle, 0);
		}
		return CLib.RS_OK;
	}

	/** The gateway makes a code (643) that can then be fine-tuned (648). */
	public static int ClKeyLearnGenCode(int user_handle) {
		Key key = learningKey.get(user_handle);
		if (key == null)
			return CLib.RS_ERROR;
		learnCaught.add(user_handle);
		send(643, user_handle, 0);
		send(648, user_handle, 0);
		return CLib.RS_OK;
	}

	/** Sends the code being learned: 626, or 627 while there is none. */
	public static int ClKeyLearnTryCtrl(int user_handle) {
		Key key = learningKey.get(user_handle);
		if (key == null)
			return CLib.RS_ERROR;
		send(learnCaught.contains(user_handle) ? 626 : 627, user_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClKeyLearnAjustCode(int user_handle, int value) {
		KeyLearn learn = learning.get(user_handle);
		if (learn == null)
			return CLib.RS_ERROR;
		if (value < learn.min_ajust_value || value > learn.max_ajust_value)
			return CLib.RS_INVALID_PARAM;
		send(649, user_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClKeyLearnSetPlusWidth(int user_handle, boolean narrow) {
		KeyLearn learn = learning.get(user_handle);
		if (learn == null)
			return CLib.RS_ERROR;
		learn.is_narrow_plus_width = narrow;
		send(651, user_handle, 0);
		return CLib.RS_OK;
	}

	/** Keeps the learned code on the key (event 647). */
	public static int ClKeyLearnSaveCode(int user_handle) {
		Key key = learningKey.get(user_handle);
		if (key == null || !learnCaught.contains(user_handle))
			return CLib.RS_ERROR;
		key.had_learned = true;
		Equipment eq = eqOf(deviceOf(key.eq_handle), key.eq_handle);
		if (eq != null)
			eq.has_learned = true;
		send(647, user_handle, 0);
		send(4, user_handle, 0);
		return CLib.RS_OK;
	}

	/** Ends learning; the state stays readable, so that the 652 event is shown. */
	public static int ClKeyLearnStop(int user_handle) {
		if (learning.get(user_handle) == null)
			return CLib.RS_ERROR;
		learningKey.remove(user_handle);
		learnCaught.remove(user_handle);
		send(652, user_handle, 0);
		return CLib.RS_OK;
	}

	public static KeyLearn ClKeyLearnGetStat(int user_handle) {
		return learning.get(user_handle);
	}

	/*************************** areas ***************************/

	public static int ClAreaAdd(int handle, int id, String name, byte img, byte count, int[] items) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0 || d.areas.size() >= ClGetInfo().limit.max_area) {
			send(702, handle, 0);
			return CLib.RS_OK;
		}
		Area area = new Area();
		area.area_handle = newHandle();
		area.img_resv = img;
		area.area_name = name;
		d.areas.add(area);
		setItems(d, area, items, count);
		sync(d);
		send(701, handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClAreaModify(int area_handle, String name, byte img, byte count, int[] items) {
		Device d = deviceOfArea(area_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0) {
			send(706, d.info.handle, 0);
			return CLib.RS_OK;
		}
		Area area = areaOf(d, area_handle);
		area.area_name = name;
		area.img_resv = img;
		setItems(d, area, items, count);
		sync(d);
		send(705, d.info.handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClAreaDel(int area_handle) {
		Device d = deviceOfArea(area_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		Area area = areaOf(d, area_handle);
		setItems(d, area, new int[0], 0);
		d.areas.remove(area);
		sync(d);
		send(703, d.info.handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/*************************** scenes ***************************/

	/** Adds a scene to handle's device; scene_id is a built-in scene's number, 0 for none. */
	public static int ClSceneAdd3(int handle, int scene_id, String name, int img, int count, SceneEven[] events) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0 || d.scenes.size() >= ClGetInfo().limit.max_scene) {
			send(803, handle, 0);
			return CLib.RS_OK;
		}
		Scene scene = newScene(d, name, img);
		setEvents(scene, events, count);
		sync(d);
		send(802, handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClSceneModify(int scene_handle, String name, int img, int count, SceneEven[] events) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		if (name == null || name.trim().length() == 0) {
			send(807, d.info.handle, 0);
			return CLib.RS_OK;
		}
		Scene scene = sceneOf(d, scene_handle);
		scene.scene_name = name;
		scene.img_resv = img;
		setEvents(scene, events, count);
		sync(d);
		send(806, d.info.handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClSceneDel(int scene_handle) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		d.scenes.remove(sceneOf(d, scene_handle));
		for (Equipment eq : d.eqs) {
			if (eq.alarm_info != null && eq.alarm_info.scene == scene_handle)
				eq.alarm_info.scene = 0;
		}
		sync(d);
		send(804, d.info.handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** Runs a scene (808, or 809 when the device is offline). */
	public static int ClSceneExec(int scene_handle) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		Scene scene = sceneOf(d, scene_handle);
		scene.last_executed = true;
		sync(d);
		send(d.info.is_online ? 808 : 809, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/**
	 * Minutes until the scene's enabled timers next run it (next_time), 0 when none is on; the
	 * week mask has bit 0 for Sunday, and 0 runs once, the next time the hour comes.
	 */
	private static void planScene(Scene scene) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		int week = 7 * 1440;
		int now = (c.get(java.util.Calendar.DAY_OF_WEEK) - 1) * 1440 + c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
		scene.next_time = 0;
		for (Timer t : scene.timer) {
			for (int day = 0; t.enable && day < 7; day++) {
				if (t.week != 0 && (t.week & (1 << day)) == 0)
					continue;
				int wait = ((day * 1440 + t.hour * 60 + t.minute - now) % week + week) % week;
				if (t.week == 0)
					wait %= 1440;
				if (wait == 0)
					wait = t.week == 0 ? 1440 : week;
				if (scene.next_time == 0 || wait < scene.next_time)
					scene.next_time = wait;
			}
		}
	}

	public static int ClSceneTimerAdd(Timer timer, int scene_handle) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		Scene scene = sceneOf(d, scene_handle);
		if (timer.name == null || timer.name.length() == 0)
			return CLib.RS_INVALID_PARAM;
		if (scene.timer.length >= ClGetInfo().limit.max_scene_timer)
			return CLib.RS_ERROR;
		timer.id = nextId(scene.timer);
		Timer[] timers = new Timer[scene.timer.length + 1];
		System.arraycopy(scene.timer, 0, timers, 0, scene.timer.length);
		timers[scene.timer.length] = timer;
		scene.timer = timers;
		planScene(scene);
		sync(d);
		send(810, d.info.handle, 0);
		send(801, d.info.handle, 0);
		return CLib.RS_OK;
	}

	public static int ClSceneTimerModify(Timer timer, int scene_handle) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		Scene scene = sceneOf(d, scene_handle);
		for (int i = 0; i < scene.timer.length; i++) {
			if (scene.timer[i].id == timer.id) {
				scene.timer[i] = timer;
				planScene(scene);
				sync(d);
				send(812, d.info.handle, 0);
				send(801, d.info.handle, 0);
				return CLib.RS_OK;
			}
		}
		return CLib.RS_NOT_FOUND;
	}

	public static int ClSceneTimerDel(int scene_handle, int id) {
		Device d = deviceOfScene(scene_handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		Scene scene = sceneOf(d, scene_handle);
		List<Timer> timers = new ArrayList<Timer>();
		for (Timer t : scene.timer) {
			if (t.id != id)
				timers.add(t);
		}
		if (timers.size() == scene.timer.length)
			return CLib.RS_NOT_FOUND;
		scene.timer = timers.toArray(new Timer[timers.size()]);
		planScene(scene);
		sync(d);
		send(814, d.info.handle, 0);
		send(801, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/*************************** weather ***************************/

	/** Weather of the device's city; a phone account gets its first device's. */
	public static EnvMonitorInfo ClEnvMonitorGetInfo(int handle) {
		Device d = deviceOf(handle);
		if (d == null)
			return null;
		EnvMonitorInfo env = new EnvMonitorInfo();
		env.city = d.city;
		EnvMonitorInfo known = weather.get(d.city);
		if (known != null) {
			env.get_weather_done = true;
			env.temperature = known.temperature;
			env.weather = known.weather;
			env.get_air_done = true;
			env.humidity = known.humidity;
			env.aqi = known.aqi;
			env.pm25 = known.pm25;
			env.air_quality = known.air_quality;
		}
		return env;
	}

	public static EnvProvinceInfo[] ClEnvGetCityList() {
		return provinces;
	}

	/** Sets the device's city (31, then 30 with its weather); an unknown city answers 32. */
	public static int ClEnvSetCity(int handle, String city) {
		Device d = deviceOf(handle);
		if (d == null)
			return CLib.RS_NOT_FOUND;
		boolean known = false;
		for (EnvProvinceInfo p : provinces) {
			for (String c : p.cityArray)
				known |= c.equals(city);
		}
		if (!known) {
			send(32, handle, 0);
			return CLib.RS_OK;
		}
		d.city = city;
		send(31, handle, 0);
		send(30, handle, 0);
		return CLib.RS_OK;
	}

	/*************************** plugs ***************************/

	public static PlugInfo ClPlugGetInfo(int slave_handle, int zone) {
		PlugInfo plug = plugs.get(slave_handle);
		if (plug != null) {
			meter(slave_handle, plug);
			planNext(plug);
		}
		return plug;
	}

	/** Counts the energy that the plug used since its last reading into its total and period (0.01 kWh). */
	private static void meter(int slave_handle, PlugInfo plug) {
		long now = SystemClock.uptimeMillis();
		long[] m = meters.get(slave_handle);
		if (m == null)
			meters.put(slave_handle, m = new long[] { now, 0 });
		if (plug.is_on)
			m[1] += (now - m[0]) * plug.voltage * plug.current;
		m[0] = now;
		// 0.01 kWh is 36000 J, and V * 0.1 A * ms is 1/10000 J
		int units = (int) (m[1] / 360000000L);
		m[1] -= units * 360000000L;
		plug.electric_total += units;
		plug.electric_section += units;
	}

	/**
	 * Marks the enabled timer that acts next (sort 1): it turns the plug on at its start and off
	 * when its minutes have passed, on the days of its week mask (bit 0 Sunday; 0 runs once, on
	 * the next day its time comes).
	 */
	private static void planNext(PlugInfo plug) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		int week = 7 * 1440;
		int now = (c.get(java.util.Calendar.DAY_OF_WEEK) - 1) * 1440 + c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
		PlugTimer next = null;
		plug.next_minute = 0;
		for (PlugTimer t : plug.timer) {
			t.sort = 0;
			for (int day = 0; t.enable && day < 7; day++) {
				if (t.week != 0 && (t.week & (1 << day)) == 0)
					continue;
				int start = day * 1440 + t.hour * 60 + t.minute;
				for (int at : new int[] { start, start + t.last }) {
					int wait = ((at - now) % week + week) % week;
					if (wait == 0)
						wait = week;
					if (next == null || wait < plug.next_minute) {
						next = t;
						plug.next_minute = wait;
						plug.next_on = at == start;
					}
				}
			}
		}
		if (next != null)
			next.sort = 1;
	}

	/** Answers 401 now and then every seconds, with the plug's figures counted up to then. */
	public static int ClPlugQueryStart(final int slave_handle, final int seconds, int flags) {
		final PlugInfo plug = plugs.get(slave_handle);
		if (plug == null)
			return CLib.RS_NOT_FOUND;
		Runnable query = new Runnable() {
			@Override
			public void run() {
				meter(slave_handle, plug);
				send(401, slave_handle, 0);
				later.postDelayed(this, Math.max(seconds, 1) * 1000L);
			}
		};
		Runnable old = plugQueries.put(slave_handle, query);
		if (old != null)
			later.removeCallbacks(old);
		query.run();
		return CLib.RS_OK;
	}

	public static int ClPlugTurnOn(int slave_handle, boolean on) {
		PlugInfo plug = plugs.get(slave_handle);
		if (plug == null)
			return CLib.RS_NOT_FOUND;
		meter(slave_handle, plug);
		plug.is_on = on;
		plug.current = on ? 5 : 0;
		send(402, slave_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClPlugClearElectricStat(int slave_handle) {
		PlugInfo plug = plugs.get(slave_handle);
		if (plug == null)
			return CLib.RS_NOT_FOUND;
		meter(slave_handle, plug);
		plug.electric_section = 0;
		plug.section_begin_time = now();
		send(406, slave_handle, 0);
		return CLib.RS_OK;
	}

	/** Adds (id 0) or replaces a plug timer; event 403. */
	public static int ClPlugTimerSet(int slave_handle, PlugTimer timer, int zone) {
		PlugInfo plug = plugs.get(slave_handle);
		if (plug == null)
			return CLib.RS_NOT_FOUND;
		if (timer.name == null || timer.name.length() == 0)
			return CLib.RS_INVALID_PARAM;
		List<PlugTimer> timers = new ArrayList<PlugTimer>();
		boolean found = false;
		int id = 1;
		for (PlugTimer t : plug.timer) {
			id = Math.max(id, t.id + 1);
			if (timer.id != 0 && t.id == timer.id) {
				timers.add(timer);
				found = true;
			} else
				timers.add(t);
		}
		if (!found) {
			if (timers.size() >= ClGetInfo().limit.max_008_timer)
				return CLib.RS_ERROR;
			timer.id = id;
			timers.add(timer);
		}
		plug.timer = timers.toArray(new PlugTimer[timers.size()]);
		send(403, slave_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClPlugTimerDel(int slave_handle, int id) {
		PlugInfo plug = plugs.get(slave_handle);
		if (plug == null)
			return CLib.RS_NOT_FOUND;
		List<PlugTimer> timers = new ArrayList<PlugTimer>();
		for (PlugTimer t : plug.timer) {
			if (t.id != id)
				timers.add(t);
		}
		plug.timer = timers.toArray(new PlugTimer[timers.size()]);
		send(405, slave_handle, 0);
		return CLib.RS_OK;
	}

	/*************************** air cleaner ***************************/

	public static int ClSetAirCleanerOnOff(int handle, boolean on) {
		IaAirCleaner ac = airOf(handle);
		if (ac == null)
			return CLib.RS_NOT_FOUND;
		ac.onoff = on;
		ac.power = on ? 40 : 0;
		return airDone(handle, 1003);
	}

	public static int ClSetAirCleanerSpeed(int handle, int speed) {
		IaAirCleaner ac = airOf(handle);
		if (ac == null)
			return CLib.RS_NOT_FOUND;
		ac.speed = speed;
		return airDone(handle, 1004);
	}

	/** minutes until the cleaner turns itself off (on, when it is off); 0 clears the timer */
	public static int ClSetAirCleanerTimer(int handle, int minutes) {
		IaAirCleaner ac = airOf(handle);
		if (ac == null)
			return CLib.RS_NOT_FOUND;
		ac.timer = minutes;
		return airDone(handle, 1005);
	}

	public static int ClSetAirCleanerUltra(int handle, boolean on) {
		IaAirCleaner ac = airOf(handle);
		if (ac == null)
			return CLib.RS_NOT_FOUND;
		ac.ultra = on;
		return airDone(handle, 1006);
	}

	public static int ClSetAirCleanerAnion(int handle, boolean on) {
		IaAirCleaner ac = airOf(handle);
		if (ac == null)
			return CLib.RS_NOT_FOUND;
		ac.anion = on;
		return airDone(handle, 1007);
	}

	/*************************** video and audio ***************************/

	/** Picture size and frame rate of the preset qualities, VideoStat.QUALITY_SMART .. _720P */
	private static final int[][] QUALITIES = {{320, 240, 10}, {640, 480, 10}, {640, 480, 15}, {1280, 720, 10}};
	/** Farthest that the head turns each way, in steps */
	private static final int PTZ_MAX = 20;
	/** Steps that one ClVideoPtzRoll turns */
	private static final int PTZ_STEP = 5;
	/** Sound: 8000 Hz mono 16-bit PCM, 40 ms a block, a 440 Hz tone */
	private static final int SOUND_RATE = 8000;
	private static final int SOUND_BLOCK = 320;
	private static final int TONE_HZ = 440;
	private static final int SKY = 0xFF3070E0;
	private static final int GROUND = 0xFF30A040;
	private static final int SUN = 0xFFF0D020;

	/**
	 * What a camera keeps of its picture and of the phone watching it. The camera films a plain
	 * scene of its own: sky above a horizon, ground below, a sun, and a white bar that runs along
	 * the bottom one step a frame, so each frame differs. Turning the head left or up moves the
	 * scene right or down in the picture; a flip turns the picture by 180 degrees.
	 */
	private static class Stream {
		int width = QUALITIES[0][0];
		int height = QUALITIES[0][1];
		int fps = QUALITIES[0][2];
		int quality = VideoStat.QUALITY_SMART;
		boolean custom;
		boolean flip;
		int pan;
		int tilt;
		int rollH;
		int rollV;
		int frames;
		volatile byte[] picture;
		volatile boolean running;
		volatile boolean talking;
		long soundStart;
		long samples;
		Runnable tick;
	}

	private static final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();

	private static Stream streamOf(int slave_handle) {
		if (!videos.containsKey(slave_handle))
			return null;
		Stream s = streams.get(slave_handle);
		if (s == null) {
			s = new Stream();
			streams.put(slave_handle, s);
		}
		return s;
	}

	/**
	 * Starts the stream of an online camera: a frame (202) every 1/fps seconds until ClVideoStop,
	 * and after the first frame the sound (203).
	 */
	public static int ClVideoStart(int slave_handle, int callback_handle) {
		final Stream s = streamOf(slave_handle);
		if (s == null)
			return CLib.RS_NOT_FOUND;
		Device d = deviceOf(slave_handle);
		if (objOf(d, slave_handle).status != Obj.BMS_BIND_ONLINE)
			return CLib.RS_ERROR;
		if (s.running)
			return CLib.RS_OK;
		final int handle = slave_handle;
		final VideoInfo video = videos.get(slave_handle);
		s.running = true;
		s.tick = new Runnable() {
			@Override
			public void run() {
				shoot(s);
				video.has_establish = true;
				send(202, handle, 0);
				if (s.frames == 1 && video.has_audio) {
					s.soundStart = System.currentTimeMillis();
					s.samples = 0;
					send(203, handle, 0);
				}
				later.postDelayed(this, 1000 / s.fps);
			}
		};
		later.postDelayed(s.tick, DELAY);
		return CLib.RS_OK;
	}

	public static int ClVideoStop(int slave_handle) {
		Stream s = streams.get(slave_handle);
		if (s == null || !s.running)
			return CLib.RS_OK;
		later.removeCallbacks(s.tick);
		s.running = false;
		s.talking = false;
		s.frames = 0;
		videos.get(slave_handle).has_establish = false;
		return CLib.RS_OK;
	}

	public static VideoInfo ClVideoGetInfo(int slave_handle, int zone) {
		return videos.get(slave_handle);
	}

	public static VideoStat ClVideoGetStat(int slave_handle) {
		Stream s = streamOf(slave_handle);
		if (s == null)
			return null;
		VideoStat stat = new VideoStat();
		stat.quality = s.quality;
		stat.is_custom_quality = s.custom;
		stat.width = s.width;
		stat.height = s.height;
		stat.fps = s.running ? s.fps : 0;
		stat.client_count = s.running ? 1 : 0;
		byte[] picture = s.picture;
		stat.bitrate = s.running && picture != null ? picture.length * 8 * s.fps : 0;
		return stat;
	}

	/** The last frame as JPEG, null before the first. */
	public static byte[] ClVideoGetPicture(int slave_handle) {
		Stream s = streams.get(slave_handle);
		return s == null || !s.running ? null : s.picture;
	}

	/**
	 * A preset quality (0..3, size and fps 0), or quality 0 with a size and fps that
	 * ClGetInfo().limit.video_param offers; other values are refused.
	 */
	public static int ClVideoSetQuality(int slave_handle, int quality, int width, int height, int fps) {
		Stream s = streamOf(slave_handle);
		if (s == null)
			return CLib.RS_NOT_FOUND;
		if (width == 0 && height == 0 && fps == 0 && quality >= 0 && quality < QUALITIES.length) {
			s.width = QUALITIES[quality][0];
			s.height = QUALITIES[quality][1];
			s.fps = QUALITIES[quality][2];
			s.quality = quality;
			s.custom = false;
			return CLib.RS_OK;
		}
		for (VideoParam p : ClGetInfo().limit.video_param) {
			for (int f : p.fps) {
				if (quality == 0 && p.width == width && p.height == height && f == fps) {
					s.width = width;
					s.height = height;
					s.fps = fps;
					s.quality = quality;
					s.custom = true;
					return CLib.RS_OK;
				}
			}
		}
		return CLib.RS_INVALID_PARAM;
	}

	public static int ClVideoFlip(int slave_handle) {
		Stream s = streamOf(slave_handle);
		if (s == null)
			return CLib.RS_NOT_FOUND;
		if (!((Slave) objOf(deviceOf(slave_handle), slave_handle)).has_video_flip)
			return CLib.RS_NOT_SUPPORT;
		s.flip = !s.flip;
		return CLib.RS_OK;
	}

	/** Turns the head a few steps: h 1 left, 2 right, v 3 up, 4 down, 0 not on that axis. */
	public static int ClVideoPtzRoll(int slave_handle, int h, int v) {
		Stream s = streamOf(slave_handle);
		if (s == null || !videos.get(slave_handle).has_ptz)
			return CLib.RS_NOT_SUPPORT;
		turn(s, h, v, PTZ_STEP);
		return CLib.RS_OK;
	}

	/** Turns the head one step a frame until ClVideoPtzRollStop. */
	public static int ClVideoPtzRollStart(int slave_handle, int h, int v) {
		Stream s = streamOf(slave_handle);
		if (s == null || !videos.get(slave_handle).has_ptz)
			return CLib.RS_NOT_SUPPORT;
		s.rollH = h;
		s.rollV = v;
		return CLib.RS_OK;
	}

	public static int ClVideoPtzRollStop(int slave_handle) {
		Stream s = streamOf(slave_handle);
		if (s == null)
			return CLib.RS_NOT_FOUND;
		s.rollH = 0;
		s.rollV = 0;
		return CLib.RS_OK;
	}

	/* The app shows ClVideoGetPicture's JPEG frames in an ImageView; its GL view is never made. */
	public static void ClVideoSurfaceCreated() {
	}

	public static void ClVideoSurfaceChanged(int width, int height) {
	}

	public static void ClVideoSurfaceDrawFrame() {
	}

	/**
	 * The camera's microphone: the tone, one block at a time as fast as it is played (null while
	 * the next block is not due yet). Called from the player's thread.
	 */
	public static SoundData ClAudioGetSound(int slave_handle) {
		Stream s = streams.get(slave_handle);
		if (s == null || !s.running || s.frames == 0)
			return null;
		long due = (System.currentTimeMillis() - s.soundStart) * SOUND_RATE / 1000;
		if (due - s.samples < SOUND_BLOCK)
			return null;
		SoundData sound = new SoundData();
		sound.data = new byte[SOUND_BLOCK * 2];
		for (int i = 0; i < SOUND_BLOCK; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * (s.samples + i) / SOUND_RATE));
			sound.data[2 * i] = (byte) sample;
			sound.data[2 * i + 1] = (byte) (sample >> 8);
		}
		s.samples += SOUND_BLOCK;
		return sound;
	}

	/** Sound from the phone's microphone for the camera's speaker, taken only while talking. */
	public static int ClAudioPutSound(int slave_handle, byte[] data) {
		Stream s = streams.get(slave_handle);
		if (s == null || !s.talking)
			return CLib.RS_ERROR;
		return CLib.RS_OK;
	}

	/** The camera's speaker is this phone's until ClAudioReleaseSpeed. */
	public static int ClAudioRequestSpeek(int slave_handle) {
		Stream s = streams.get(slave_handle);
		if (s == null || !s.running || !videos.get(slave_handle).has_audio_speek)
			return CLib.RS_ERROR;
		s.talking = true;
		return CLib.RS_OK;
	}

	public static int ClAudioReleaseSpeed(int slave_handle) {
		Stream s = streams.get(slave_handle);
		if (s == null)
			return CLib.RS_NOT_FOUND;
		s.talking = false;
		return CLib.RS_OK;
	}

	private static void turn(Stream s, int h, int v, int steps) {
		if (h == 1 || h == 2)
			s.pan = Math.max(-PTZ_MAX, Math.min(PTZ_MAX, s.pan + (h == 1 ? -steps : steps)));
		if (v == 3 || v == 4)
			s.tilt = Math.max(-PTZ_MAX, Math.min(PTZ_MAX, s.tilt + (v == 3 ? steps : -steps)));
	}

	/** Films the next frame of the scene as JPEG. */
	private static void shoot(Stream s) {
		turn(s, s.rollH, s.rollV, 1);
		s.frames++;
		int w = s.width, h = s.height;
		int horizon = h / 2 + s.tilt * h / (4 * PTZ_MAX);
		int sunX = w / 2 - s.pan * w / (4 * PTZ_MAX), sunY = horizon - h / 4, r = h / 10;
		int bar = s.frames * w / 50 % w;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = y < horizon ? SKY : GROUND;
				if (Math.abs(x - sunX) < r && Math.abs(y - sunY) < r)
					c = SUN;
				if (y >= h - h / 16 && x >= bar && x < bar + w / 16)
					c = 0xFFFFFFFF;
				pixels[s.flip ? w * h - 1 - (y * w + x) : y * w + x] = c;
			}
		}
		Bitmap frame = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
		frame.recycle();
		s.picture = out.toByteArray();
	}

	public static int ClVideoRecTimerAdd(int slave_handle, VrtItem timer, int zone) {
		VideoInfo video = videos.get(slave_handle);
		if (video == null)
			return CLib.RS_NOT_FOUND;
		if (timer.name == null || timer.name.length() == 0)
			return CLib.RS_INVALID_PARAM;
		if (video.timer.length >= ClGetInfo().limit.max_record_timer)
			return CLib.RS_ERROR;
		int id = 1;
		for (VrtItem t : video.timer)
			id = Math.max(id, t.id + 1);
		timer.id = id;
		VrtItem[] timers = new VrtItem[video.timer.length + 1];
		System.arraycopy(video.timer, 0, timers, 0, video.timer.length);
		timers[video.timer.length] = timer;
		video.timer = timers;
		send(205, slave_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClVideoRecTimerModify(int slave_handle, VrtItem timer, int zone) {
		VideoInfo video = videos.get(slave_handle);
		if (video == null)
			return CLib.RS_NOT_FOUND;
		for (int i = 0; i < video.timer.length; i++) {
			if (video.timer[i].id == timer.id) {
				video.timer[i] = timer;
				send(205, slave_handle, 0);
				return CLib.RS_OK;
			}
		}
		return CLib.RS_NOT_FOUND;
	}

	public static int ClVideoRecTimerDel(int slave_handle, int id) {
		VideoInfo video = videos.get(slave_handle);
		if (video == null)
			return CLib.RS_NOT_FOUND;
		List<VrtItem> timers = new ArrayList<VrtItem>();
		for (VrtItem t : video.timer) {
			if (t.id != id)
				timers.add(t);
		}
		video.timer = timers.toArray(new VrtItem[timers.size()]);
		send(207, slave_handle, 0);
		return CLib.RS_OK;
	}

	public static int ClVideoRecTimerTurn(int slave_handle, boolean on) {
		VideoInfo video = videos.get(slave_handle);
		if (video == null)
			return CLib.RS_NOT_FOUND;
		video.record_enable = on;
		video.record_status = on ? 3 : 0;
		send(205, slave_handle, 0);
		return CLib.RS_OK;
	}

	/*************************** inside the stand-in ***************************/

	/** Sends an event to CLib.handler later, as the library's own thread would. */
	private static void send(int event, int obj_handle, int err_no) {
		TrafficStat kind = trafficKinds[Math.min(event / 100, trafficKinds.length - 1)];
		traffic.tx_pkts++;
		traffic.tx_bytes += 64;
		kind.tx_pkts++;
		kind.tx_bytes += 64;
		Handler h = CLib.handler;
		if (h == null)
			return;
		traffic.rx_pkts++;
		traffic.rx_bytes += 128;
		kind.rx_pkts++;
		kind.rx_bytes += 128;
		Message msg = h.obtainMessage();
		msg.what = event;
		Bundle b = new Bundle();
		b.putInt("event", event);
		b.putInt("obj_handle", obj_handle);
		b.putInt("err_no", err_no);
		msg.setData(b);
		h.sendMessageDelayed(msg, DELAY);
	}

	/** The device, or the phone account, checks the login; then event 2 or 3, or 11. */
	private static void checkLogin(final int user_handle) {
		later.postDelayed(new Runnable() {
			@Override
			public void run() {
				UserInfo user = sessions.get(user_handle);
				if (user == null)
					return;
				int err = loginError(user);
				user.last_err = err;
				user.is_login = err == 0;
				if (err != 0) {
					send(11, user_handle, err);
					return;
				}
				fillUser(user);
				boolean online = user.is_phone_user || user.dev[0].is_online;
				send(online ? 3 : 2, user_handle, 0);
				if (user.num_dev > 0)
					send(30, user_handle, 0);
				for (DevInfo dev : user.dev)
					schedulePushes(devices.get(dev.sn));
			}
		}, DELAY);
	}

	private static int loginError(UserInfo user) {
		if (user.is_phone_user) {
			PhoneAccount account = phones.get(user.username);
			if (account == null)
				return 4;
			return account.password.equals(user.password) ? 0 : 3;
		}
		Device d = devices.get(parseSn(user.username));
		if (d == null)
			return 1;
		if (!d.password.equals(user.password))
			return 3;
		if (find(d.bound, phoneUuid) != null)
			d.info.login_type = DevInfo.LT_BIND;
		else if (d.bound.isEmpty())
			d.info.login_type = DevInfo.LT_NORMAL;
		else if (d.allowNormal)
			d.info.login_type = DevInfo.LT_UNBIND;
		else
			return 5;
		return 0;
	}

	/** Puts the user's devices into it: its one device, or every device of the phone account. */
	private static void fillUser(UserInfo user) {
		List<DevInfo> list = new ArrayList<DevInfo>();
		if (user.is_phone_user) {
			for (long sn : phones.get(user.username).sns)
				list.add(devices.get(sn).info);
		} else {
			list.add(devices.get(parseSn(user.username)).info);
		}
		// a device user's device has just logged in; a phone account's keep their state (last_err 3 after a wrong password)
		for (DevInfo dev : list)
			dev.is_login = !user.is_phone_user || dev.last_err == 0;
		user.dev = list.toArray(new DevInfo[list.size()]);
		user.num_dev = user.dev.length;
		user.vendor_id = user.num_dev > 0 ? user.dev[0].vendor_id : "public";
		user.NewestVersionInfo = newestApp;
	}

	/** Alarm logs with a delay arrive that long after login, as a push (503). */
	private static void schedulePushes(final Device d) {
		for (int i = 0; i < d.pushes.size(); i++) {
			final AlarmMsg msg = d.pushes.get(i);
			later.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (d.logs.contains(msg))
						return;
					msg.alarm_uuid = d.logs.isEmpty() ? 1 : d.logs.get(d.logs.size() - 1).alarm_uuid + 1;
					msg.alarm_time = now();
					d.logs.add(msg);
					for (Equipment eq : d.eqs) {
						if (eq.local_id == msg.alarm_id && eq.alarm_info != null && eq.alarm_info.push_enable)
							send(503, d.info.handle, 0);
					}
				}
			}, d.pushDelays.get(i) * 1000L);
		}
	}

	private static void sendCode(String phone, boolean reset) {
		String code = String.format("%06d", new Random().nextInt(1000000));
		pendingCodes.put(phone, new String[] { code, reset ? "reset" : "register" });
		String text = "SMS to " + phone + ": your verification code is " + code;
		Log.i(TAG, text);
		System.out.println(TAG + ": " + text);
	}

	/** Writes the device's lists into its DevInfo and links every object to it. */
	private static void sync(Device d) {
		DevInfo info = d.info;
		List<Obj> objs = new ArrayList<Obj>();
		objs.addAll(d.slaves);
		objs.addAll(d.eqs);
		info.idx_slave = 0;
		info.num_slave = d.slaves.size();
		info.idx_usb_video = d.slaves.size();
		info.num_usb_video = 0;
		info.idx_equipment = d.slaves.size();
		info.num_equipment = d.eqs.size();
		info.objs = objs.toArray(new Obj[objs.size()]);
		info.num_objs = info.objs.length;
		for (Obj obj : info.objs)
			obj.dev_info = info;
		info.areas = d.areas.toArray(new Area[d.areas.size()]);
		// copies, so that only the Cl* calls change the stored scenes
		info.scenes = new Scene[d.scenes.size()];
		for (int i = 0; i < info.scenes.length; i++)
			info.scenes[i] = copy(d.scenes.get(i));
		info.phone_list = d.phones.toArray(new String[d.phones.size()]);
	}

	/** The device whose own handle this is, not one of its objects' or a phone session's */
	private static Device deviceWithHandle(int handle) {
		Device d = deviceOf(handle);
		return d != null && d.info.handle == handle ? d : null;
	}

	private static Device deviceOf(int handle) {
		for (Device d : devices.values()) {
			if (d.info.handle == handle || objOf(d, handle) != null)
				return d;
		}
		UserInfo user = sessions.get(handle);
		if (user != null && user.dev != null && user.dev.length > 0)
			return devices.get(user.dev[0].sn);
		return null;
	}

	/** The session of a user handle, or the one holding the device that handle names. */
	private static UserInfo sessionOf(int handle) {
		UserInfo user = sessions.get(handle);
		if (user != null)
			return user;
		Device d = deviceOf(handle);
		for (UserInfo u : sessions.values()) {
			for (int i = 0; d != null && u.dev != null && i < u.dev.length; i++) {
				if (u.dev[i] == d.info)
					return u;
			}
		}
		return null;
	}

	private static Obj objOf(Device d, int handle) {
		for (Slave s : d.slaves) {
			if (s.handle == handle)
				return s;
		}
		return eqOf(d, handle);
	}

	private static Equipment eqOf(Device d, int handle) {
		if (d == null)
			return null;
		for (Equipment eq : d.eqs) {
			if (eq.handle == handle)
				return eq;
		}
		return null;
	}

	private static Key keyOf(Equipment eq, int key_id) {
		for (Key k : eq.key) {
			if (k.key_id == key_id)
				return k;
		}
		return null;
	}

	private static AlarmInfo alarmOf(int eq_handle) {
		Equipment eq = eqOf(deviceOf(eq_handle), eq_handle);
		return eq == null ? null : eq.alarm_info;
	}

	private static Device deviceOfArea(int area_handle) {
		for (Device d : devices.values()) {
			if (areaOf(d, area_handle) != null)
				return d;
		}
		return null;
	}

	private static Area areaOf(Device d, int area_handle) {
		for (Area a : d.areas) {
			if (a.area_handle == area_handle)
				return a;
		}
		return null;
	}

	private static Device deviceOfScene(int scene_handle) {
		for (Device d : devices.values()) {
			if (sceneOf(d, scene_handle) != null)
				return d;
		}
		return null;
	}

	private static Scene sceneOf(Device d, int scene_handle) {
		if (d == null)
			return null;
		for (Scene s : d.scenes) {
			if (s.scene_handle == scene_handle)
				return s;
		}
		return null;
	}

	private static IaAirCleaner airOf(int handle) {
		Device d = deviceOf(handle);
		return d == null ? null : d.info.aircleaner;
	}

	private static int airDone(int handle, int ok_event) {
		Device d = deviceOf(handle);
		send(d.info.is_online ? ok_event : ok_event + 5, handle, 0);
		send(4, d.info.handle, 0);
		return CLib.RS_OK;
	}

	/** Moves eq into the area with area_handle (out of every area when there is none). */
	private static void setArea(Device d, Obj eq, int area_handle) {
		for (Area a : d.areas) {
			List<Integer> items = new ArrayList<Integer>();
			for (int h : a.items) {
				if (h != eq.handle)
					items.add(h);
			}
			if (a.area_handle == area_handle)
				items.add(eq.handle);
			a.items = toInts(items);
			a.item_count = a.items.length;
		}
		int in = areaOf(d, area_handle) == null ? 0 : area_handle;
		if (eq instanceof Slave)
			((Slave) eq).area_handle = in;
		else
			((Equipment) eq).area_handle = in;
	}

	/** Makes area hold exactly the first count of items; each equipment or slave is in one area at most. */
	private static void setItems(Device d, Area area, int[] items, int count) {
		for (Equipment eq : d.eqs) {
			if (eq.area_handle == area.area_handle)
				eq.area_handle = 0;
		}
		for (Slave s : d.slaves) {
			if (s.area_handle == area.area_handle)
				s.area_handle = 0;
		}
		area.items = new int[0];
		for (int i = 0; items != null && i < count && i < items.length; i++) {
			Obj obj = objOf(d, items[i]);
			if (obj != null)
				setArea(d, obj, area.area_handle);
		}
		area.item_count = area.items.length;
	}

	private static void setEvents(Scene scene, SceneEven[] events, int count) {
		List<SceneEven> list = new ArrayList<SceneEven>();
		for (int i = 0; events != null && i < count && i < events.length; i++)
			list.add(copy(events[i]));
		scene.events = list.toArray(new SceneEven[list.size()]);
		scene.event_count = scene.events.length;
	}

	private static Equipment newEquipment(Device d, int type, String name) {
		Equipment eq = new Equipment();
		eq.handle = newHandle();
		eq.type = Obj.OT_APPLIANCES;
		eq.name = name;
		eq.sn = d.info.sn;
		eq.status = Obj.BMS_BIND_ONLINE;
		eq.dev_type = type;
		int local_id = 1;
		for (Equipment other : d.eqs)
			local_id = Math.max(local_id, other.local_id + 1);
		eq.local_id = local_id;
		eq.key = new Key[0];
		if (eq.isAlarmEq()) {
			eq.alarm_info = new AlarmInfo();
			eq.alarm_info.push_enable = true;
			eq.alarm_info.alarm_msg = name;
			eq.alarm_info.phone_list = new String[0];
			eq.alarm_info.soundline = new int[0];
		}
		eq.is_rf_repeater = type >= 150 && type <= 152;
		d.eqs.add(eq);
		return eq;
	}

	private static void addKey(Equipment eq, int key_id, String name, boolean learned) {
		Key key = new Key();
		key.handle = newHandle();
		key.name = name;
		key.key_id = key_id;
		key.eq_type = eq.dev_type;
		key.eq_handle = eq.handle;
		key.equipment_handle = eq.handle;
		key.had_learned = learned;
		List<Key> keys = new ArrayList<Key>();
		for (Key k : eq.key)
			keys.add(k);
		keys.add(key);
		setKeys(eq, keys);
	}

	private static void setKeys(Equipment eq, List<Key> keys) {
		eq.key = keys.toArray(new Key[keys.size()]);
		eq.key_count = eq.key.length;
		eq.has_learned = false;
		for (Key k : eq.key)
			eq.has_learned |= k.had_learned;
	}

	private static Scene copy(Scene from) {
		Scene scene = new Scene();
		scene.scene_handle = from.scene_handle;
		scene.scene_name = from.scene_name;
		scene.last_executed = from.last_executed;
		scene.next_time = from.next_time;
		scene.img_resv = from.img_resv;
		scene.create_time = from.create_time;
		scene.events = new SceneEven[from.events.length];
		for (int i = 0; i < scene.events.length; i++)
			scene.events[i] = copy(from.events[i]);
		scene.event_count = from.event_count;
		scene.timer = from.timer.clone();
		return scene;
	}

	private static SceneEven copy(SceneEven from) {
		SceneEven ev = new SceneEven();
		ev.enent_type = from.enent_type;
		ev.ev_type = from.ev_type;
		ev.obj_handle = from.obj_handle;
		ev.event_name = from.event_name;
		ev.action_num = from.action_num;
		ev.ac_values = from.ac_values == null ? null : from.ac_values.clone();
		ev.is_chosed = from.is_chosed;
		return ev;
	}

	private static Scene newScene(Device d, String name, int img) {
		Scene scene = new Scene();
		scene.scene_handle = newHandle();
		scene.scene_name = name;
		scene.img_resv = img;
		scene.create_time = now();
		scene.events = new SceneEven[0];
		scene.timer = new Timer[0];
		d.scenes.add(scene);
		return scene;
	}

	private static BindPhone bindPhone(Device d, List<BindPhoneItem> items) {
		BindPhone bind = new BindPhone();
		bind.allow_normal = d.allowNormal;
		bind.items = items.isEmpty() ? null : items.toArray(new BindPhoneItem[items.size()]);
		return bind;
	}

	private static BindPhoneItem find(List<BindPhoneItem> items, String uuid) {
		for (BindPhoneItem item : items) {
			if (item.bind_uuid.equals(uuid))
				return item;
		}
		return null;
	}

	private static void removeUuid(List<BindPhoneItem> items, String uuid) {
		items.remove(find(items, uuid));
	}

	/** ip: first byte highest, so 0xC0A80101 is 192.168.1.1 */
	private static NinterfaceInfo iface(int ip) {
		NinterfaceInfo n = new NinterfaceInfo();
		n.ipaddr = ip;
		n.isIpValid = true;
		n.mtu = 1500;
		n.rxBytes = 123456789L;
		n.txBytes = 23456789L;
		return n;
	}

	private static String[] without(String[] list, String s) {
		List<String> rest = new ArrayList<String>();
		for (int i = 0; list != null && i < list.length; i++) {
			if (!list[i].equals(s))
				rest.add(list[i]);
		}
		return rest.toArray(new String[rest.size()]);
	}

	private static int[] toInts(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	private static int nextId(Timer[] timers) {
		int id = 1;
		for (Timer t : timers)
			id = Math.max(id, t.id + 1);
		return id;
	}

	private static long parseSn(String s) {
		try {
			return Long.parseLong(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int newHandle() {
		return nextHandle++;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static String timestamp(int seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
	}

	/*************************** devices.json ***************************/

	private static String readData() throws Exception {
		InputStream in = CLibNative.class.getResourceAsStream("/devices.json");
		if (in == null)
			throw new Exception("devices.json is not on the class path");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static void load(JSONObject data) throws Exception {
		JSONArray list = data.getJSONArray("devices");
		for (int i = 0; i < list.length(); i++)
			loadDevice(list.getJSONObject(i));
		JSONArray accounts = data.optJSONArray("phones");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			PhoneAccount account = new PhoneAccount();
			account.password = a.getString("password");
			JSONArray sns = a.optJSONArray("devices");
			for (int j = 0; sns != null && j < sns.length(); j++)
				account.sns.add(sns.getLong(j));
			phones.put(a.getString("phone"), account);
		}
		JSONObject app = data.optJSONObject("newest_app");
		newestApp = null;
		if (app != null) {
			newestApp = new SoftNewestVersionInfo();
			newestApp.android_newest_version = (float) app.getDouble("version");
			newestApp.desc_android_ch = app.optString("desc");
		}
		JSONObject w = data.optJSONObject("weather");
		JSONArray names = w == null ? null : w.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			JSONObject c = w.getJSONObject(names.getString(i));
			EnvMonitorInfo env = new EnvMonitorInfo();
			env.temperature = c.optString("temperature");
			env.weather = c.optString("weather");
			env.humidity = c.optInt("humidity");
			env.aqi = c.optInt("aqi");
			env.pm25 = c.optInt("pm25");
			env.air_quality = c.optString("air_quality");
			weather.put(names.getString(i), env);
		}
		JSONArray p = data.optJSONArray("provinces");
		provinces = new EnvProvinceInfo[p == null ? 0 : p.length()];
		for (int i = 0; i < provinces.length; i++) {
			provinces[i] = new EnvProvinceInfo();
			provinces[i].provinceName = p.getJSONObject(i).getString("name");
			JSONArray cities = p.getJSONObject(i).getJSONArray("cities");
			provinces[i].cityArray = new String[cities.length()];
			for (int j = 0; j < cities.length(); j++)
				provinces[i].cityArray[j] = cities.getString(j);
		}
	}

	private static void loadDevice(JSONObject j) throws Exception {
		Device d = new Device();
		DevInfo info = d.info;
		info.handle = newHandle();
		info.sn = j.getLong("sn");
		info.name = String.valueOf(info.sn);
		info.nickname = j.optString("name");
		info.sub_type = j.getInt("type");
		info.vendor_id = j.optString("vendor", "public");
		info.is_online = j.optBoolean("online", true);
		info.net_type = info.is_online ? 1 : DevInfo.NT_DEVICE_OFFLINE;
		info.login_type = DevInfo.LT_NORMAL;
		info.lan_dev_subtype = info.sub_type;
		boolean gateway = info.sub_type == Slave.IJ_007 || info.sub_type == Slave.IJ_807;
		// "ir": a camera with an infrared blaster (003Y)
		info.has_ir = j.optBoolean("ir", gateway || info.sub_type == Slave.IJ_001);
		info.has_rf = gateway;
		info.has_db_rf = gateway;
		info.has_eq_gencode = gateway;
		info.has_alarm = gateway;
		info.has_alarm_swich = gateway;
		info.has_area = gateway || info.sub_type == Slave.IJ_001;
		info.has_scene = gateway || info.sub_type == Slave.IJ_001 || info.has_ir;
		if (info.sub_type == Slave.IJ_AIRCLEANER) {
			info.aircleaner = new IaAirCleaner();
			info.aircleaner.pm25 = 35;
			info.aircleaner.temp = 235;
			info.aircleaner.rh = 45;
			info.aircleaner.speed = 2;
		}
		d.password = j.getString("password");
		info.password = d.password;
		d.city = j.optString("city", "");
		d.lan = j.optBoolean("lan", false);
		d.heard = j.optJSONArray("rf_heard");

		// The device itself is its first object
		Slave main = newSlave(d, info.sn, info.sub_type, info.nickname, j.optString("version", "1.0.0"), true);
		main.is_master_dev = true;
		d.slavePasswords.put(main.handle, d.password);
		JSONArray slaves = j.optJSONArray("slaves");
		for (int i = 0; slaves != null && i < slaves.length(); i++) {
			JSONObject s = slaves.getJSONObject(i);
			Slave slave = newSlave(d, s.getLong("sn"), s.getInt("type"), s.getString("name"), "1.0.0", s.optBoolean("bound", true));
			d.slavePasswords.put(slave.handle, s.optString("password", ""));
		}
		JSONArray areas = j.optJSONArray("areas");
		for (int i = 0; areas != null && i < areas.length(); i++) {
			Area area = new Area();
			area.area_handle = newHandle();
			area.area_name = areas.getString(i);
			area.items = new int[0];
			d.areas.add(area);
		}
		// A slave's "area": the area that holds it (d.slaves[0] is the device itself)
		for (int i = 0; slaves != null && i < slaves.length(); i++) {
			for (Area a : d.areas) {
				if (a.area_name.equals(slaves.getJSONObject(i).optString("area")))
					setArea(d, d.slaves.get(i + 1), a.area_handle);
			}
		}
		JSONArray eqs = j.optJSONArray("equipment");
		for (int i = 0; eqs != null && i < eqs.length(); i++) {
			JSONObject e = eqs.getJSONObject(i);
			Equipment eq = newEquipment(d, e.getInt("type"), e.getString("name"));
			eq.group_num = e.optInt("group_num");
			eq.group_state = e.optInt("group_state");
			JSONArray keys = e.optJSONArray("keys");
			for (int k = 0; keys != null && k < keys.length(); k++)
				addKey(eq, keys.getJSONArray(k).getInt(0), keys.getJSONArray(k).getString(1), true);
			if (eq.alarm_info != null)
				eq.alarm_info.isLearned = true;
			for (Area a : d.areas) {
				if (a.area_name.equals(e.optString("area")))
					setArea(d, eq, a.area_handle);
			}
		}
		JSONArray scenes = j.optJSONArray("scenes");
		for (int i = 0; scenes != null && i < scenes.length(); i++) {
			Scene scene = newScene(d, scenes.getJSONArray(i).getString(0), scenes.getJSONArray(i).getInt(1));
			JSONArray events = scenes.getJSONArray(i).optJSONArray(2);
			List<SceneEven> list = new ArrayList<SceneEven>();
			for (int k = 0; events != null && k < events.length(); k++) {
				for (Equipment eq : d.eqs) {
					if (!eq.name.equals(events.getJSONArray(k).getString(0)))
						continue;
					SceneEven ev = new SceneEven();
					ev.enent_type = 1;
					ev.obj_handle = eq.handle;
					ev.event_name = eq.name;
					ev.action_num = 1;
					ev.ac_values = new int[] { events.getJSONArray(k).getInt(1) };
					list.add(ev);
				}
			}
			setEvents(scene, list.toArray(new SceneEven[list.size()]), list.size());
		}
		JSONArray phoneList = j.optJSONArray("alarm_phones");
		for (int i = 0; phoneList != null && i < phoneList.length(); i++)
			d.phones.add(phoneList.getString(i));
		JSONArray logs = j.optJSONArray("alarm_logs");
		for (int i = 0; logs != null && i < logs.length(); i++) {
			JSONObject l = logs.getJSONObject(i);
			AlarmMsg msg = new AlarmMsg();
			for (Equipment eq : d.eqs) {
				if (eq.name.equals(l.getString("eq"))) {
					msg.alarm_type = eq.dev_type;
					msg.alarm_id = eq.local_id;
					msg.alarm_name = eq.name;
				}
			}
			msg.alarm_msg = l.getString("msg");
			msg.alarm_duration = l.optInt("duration");
			if (l.has("delay")) {
				d.pushes.add(msg);
				d.pushDelays.add(l.getInt("delay"));
			} else {
				msg.alarm_uuid = d.logs.size() + 1;
				msg.alarm_time = now() - l.optInt("ago");
				d.logs.add(msg);
			}
		}
		JSONArray requests = j.optJSONArray("bind_requests");
		for (int i = 0; requests != null && i < requests.length(); i++) {
			JSONObject r = requests.getJSONObject(i);
			BindPhoneItem item = new BindPhoneItem();
			item.bind_name = r.getString("name");
			item.bind_message = r.optString("message");
			item.phone_number = r.optString("phone");
			item.phone_model = r.optString("model");
			item.bind_uuid = "uuid-" + info.sn + "-" + i;
			item.timestamp = timestamp(now());
			d.requests.add(item);
		}
		sync(d);
		devices.put(info.sn, d);
	}

	private static Slave newSlave(Device d, long sn, int type, String name, String version, boolean bound) {
		Slave slave = new Slave();
		slave.handle = newHandle();
		slave.type = Obj.OT_SLAVE;
		slave.sn = sn;
		slave.name = name;
		slave.dev_type = type;
		slave.soft_version = version;
		slave.upgrade_version = version;
		slave.is_master_dev = false;
		slave.has_ir = type == Slave.IJ_001 || type == Slave.IJ_007 || type == Slave.IJ_807;
		slave.has_rf = type == Slave.IJ_007 || type == Slave.IJ_807;
		slave.has_alarm = slave.has_rf;
		slave.has_video_record = type == Slave.IJ_003;
		slave.has_video_flip = type == Slave.IJ_003;
		slave.has_current_detect = type == Slave.IJ_008;
		slave.has_electric_stat = type == Slave.IJ_008;
		boolean online = bound && d.info.is_online;
		slave.status = !bound ? Obj.BMS_UNBIND : online ? Obj.BMS_BIND_ONLINE : Obj.BMS_BIND_OFFLINE;
		slave.online = online ? 1 : 0;
		slave.conn_internet = online ? 1 : 0;
		slave.uptime = now() - 3600;
		d.slaves.add(slave);
		if (type == Slave.IJ_008) {
			PlugInfo plug = new PlugInfo();
			plug.voltage = 220;
			plug.electric_total = 12345;
			plug.electric_section = 678;
			plug.section_begin_time = now() - 86400;
			plug.timer = new PlugTimer[0];
			plugs.put(slave.handle, plug);
		}
		if (type == Slave.IJ_003) {
			VideoInfo video = new VideoInfo();
			video.has_ptz = true;
			video.has_audio = true;
			video.has_audio_speek = true;
			video.is_h264 = true;
			video.timer = new VrtItem[0];
			videos.put(slave.handle, video);
		}
		return slave;
	}
}
