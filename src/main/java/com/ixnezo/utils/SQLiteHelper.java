/*
 * Keeps app accounts and per-device alarm logs in two SQLite databases in the app's private
 * storage. Account rows in ihome.db hold a username, a password encrypted with a key taken from a
 * phone number or device serial, a phone flag, a current flag and a device type. Log rows go into
 * log.db, in one table per device. Each public method opens the database it needs, does its work,
 * then closes it and clears the handle field. The private insert_user and update_user therefore
 * only work while update_or_insert_user holds db_ihome open.
 */
package com.ixnezo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;

import java.util.ArrayList;

public class SQLiteHelper {
	/**
	 * Created on the first getInstance call; the two database handle fields below belong to this
	 * shared object.
	 */
	private static SQLiteHelper _instance = null;
	private final String db_name_ihome = "ihome.db";
	private final String db_name_log = "log.db";
	/**
	 * Each handle is non-null only during one public call: open_db_* stores a new connection and
	 * close_db_* closes it and resets the field to null.
	 */
	private SQLiteDatabase db_log = null;
	private SQLiteDatabase db_ihome = null;
	
	//table for users
	private final String table_user = "user";
	/**
	 * create_main_db orders the columns id, username, password, is_phone_user, sn_or_phone,
	 * current, dev_type. The readers below fetch columns by position: 1 is username, 2 password, 3
	 * the phone flag, 4 the serial or phone, 5 current and 6 device type.
	 */
	private final String table_user_username = "username";
	private final String table_user_password = "password";
	private final String table_user_sn_or_phone = "sn_or_phone";
	private final String table_user_current = "current";
	private final String table_is_phone_user = "is_phone_user";
	private final String table_user_dev_type = "dev_type";
	
	//table of alarm and log
	private final String table_log_alarm_time= "time";
	/**
	 * initLog orders the log columns id, uuid, isread, type, alarmid, time, duration, name, msg,
	 * and get_logs reads positions 1 to 8 in that order.
	 */
	private final String table_log_alarm_duration = "duration";
	private final String table_log_alarm_type = "type";
	private final String table_log_alarm_uuid = "uuid";
	private final String table_log_alarm_alarmid = "alarmid";
	private final String table_log_alarm_isread = "isread";
	private final String table_log_arlam_name = "name";
	private final String table_log_alarm_msg = "msg";
	
	public SQLiteHelper() {
	}
	
	public static SQLiteHelper getInstance() {
		if(_instance == null) {
			_instance = new SQLiteHelper();
		}
		return _instance;
	}
	
	private void open_db_ihome(Context cont) {
		db_ihome = cont.openOrCreateDatabase(db_name_ihome, Context.MODE_PRIVATE, null);
	}

	private void open_db_log(Context cont) {
		db_log = cont.openOrCreateDatabase(db_name_log, Context.MODE_PRIVATE, null);
	}
	
	public void create_main_db(Context cont) {
		// IF NOT EXISTS makes repeated calls harmless; sn_or_phone is the key that the update,
		// insert and remove methods match on.
		String old_create_table_sql = "CREATE TABLE IF NOT EXISTS " + table_user + "("
				+ "id integer primary key,"
				+ table_user_username + " varchar(16),"
				+ table_user_password + " char(128),"
				+ table_is_phone_user + " char(1),"
				+ table_user_sn_or_phone + " char(12),"
				+ table_user_current + " char(1),"
				+ table_user_dev_type + " integer);";
		open_db_ihome(cont);
		db_ihome.execSQL(old_create_table_sql);
		close_db_ihome();
	}
	
	/**
	 * The field is cleared even when it was already null, so the next open always creates a new
	 * connection.
	 */
	private void close_db_ihome() {
		if(db_ihome != null) {
			db_ihome.close();
		}
		db_ihome = null;
	}
	
	private void close_db_log() {
		if(db_log != null) {
			db_log.close();
		}
		db_log = null;
	}
	
	//get old users from previous program
	public ArrayList<UserInfo> get_all_old_user(Context cont) {
		UserInfo user = null;
		open_db_ihome(cont);
		ArrayList<UserInfo> user_list = new ArrayList<UserInfo>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + ";" , null);
		String username = null;
		boolean is_current = false;
		String password = null;
		String sn_or_phone = null;
		// Here the columns are read by position as 1 username, 2 password, 3 sn_or_phone and 4 the
		// current flag. The flag is copied into last_err as 1 or 0, and every returned user is
		// marked logged in.
		while(cursor.moveToNext()) {
			user = new UserInfo();
			username = cursor.getString(1);
			password = cursor.getString(2);
			sn_or_phone = cursor.getString(3);
			if(cursor.getInt(5) == 0){
			}
			if (cursor.getInt(4) == 0) {
				is_current = false;
			} else {
				is_current = true;
			}
			user.username = username;
			user.last_err = is_current ? 1 : 0;
			user.is_login = true;
			// A serial formatted from 0 marks a phone user. The decryption key is the username
			// with a 0 digit appended, parsed as a long, so username "123" gives key 1230. A
			// non-current phone user gets an empty password.
			if (sn_or_phone.equals(MyUtils.FormatSn(0L))) {// phone user 
				if (is_current) {
					user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username + "0"), password);
				} else {
					user.password = "";
				}
				user.is_phone_user = true;
			} else { // device user 
				if (is_current) {
					user.password = MyCrypt.decrypt_passwd(Long.parseLong(sn_or_phone), password);
				} else {
					user.password = "";
				}
				user.is_phone_user = false;
				user.num_dev = 1;
				user.dev = new DevInfo[user.num_dev];
				DevInfo d = new DevInfo();
				d.name = user.username;
				d.sn = Long.parseLong(sn_or_phone);
				// This decrypts the stored password again with the serial as key and replaces the
				// value set just above, so a non-current device user also ends up with a decrypted
				// password.
				user.password = MyCrypt.decrypt_passwd(d.sn, cursor.getString(2));
				d.password = user.password;
				user.dev[0] = d;
			}
			user_list.add(user);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_ihome();
		return user_list;
	}

	/**
	 * Requires db_ihome to be open. It returns false without inserting for a phone user whose
	 * username is not a phone number, or for a device user with no devices. Otherwise it inserts
	 * one row and returns true.
	 */
	private boolean insert_user(UserInfo user, boolean is_current, int dev_type) {
		ContentValues cv = new ContentValues();
		cv.put(table_user_username, user.username);
		// Before this account becomes current, the current flag of every row is reset to 0,
		// leaving the new row as the only one with 1. The phone-number check runs before that
		// UPDATE, so a rejected phone user leaves the existing current account unchanged.
		if(is_current) {
			cv.put(table_user_current, 1);
			if (user.is_phone_user && !MyUtils.isPhoneNumber(user.username)) {
				return false;
			}
			String sqlstr = "UPDATE "+ table_user + " SET " + table_user_current + " = " + 0 + " WHERE " + table_user_current + " = 1";
			db_ihome.execSQL(sqlstr);
		} else {
			cv.put(table_user_current, 0);
		}
		cv.put(table_user_dev_type, dev_type);
		if (user.is_phone_user) {
			if (!MyUtils.isPhoneNumber(user.username)) {
				return false;
			}
			cv.put(table_is_phone_user, 1);
			cv.put(table_user_sn_or_phone, user.username);
			// The key is the phone number parsed as a long; device users use the first device's
			// serial instead. The readers decrypt with the same keys.
			cv.put(table_user_password, MyCrypt.encrypt_passwd(
					Long.parseLong(user.username), user.password));
		} else {
			cv.put(table_is_phone_user, 0);
			
			if (user.dev != null && user.num_dev > 0) {
				// Only the first device is stored, and its serial is written in the FormatSn text
				// form that update_or_insert_user and remove_user search by.
				cv.put(table_user_sn_or_phone, MyUtils.FormatSn(user.dev[0].sn));
				cv.put(table_user_password, MyCrypt.encrypt_passwd(user.dev[0].sn, user.password));	
			} else{
				return false;
			}
		}
		db_ihome.insert(table_user, null, cv);
		return true;
	}

	/**
	 * Builds the same column values as insert_user but overwrites every row whose sn_or_phone
	 * matches. It also requires db_ihome to be open.
	 */
	private boolean update_user(UserInfo user, boolean is_current, int dev_type) {
		String str_sn = null;
		ContentValues cv = new ContentValues();
		cv.put(table_user_username, user.username);

		if(is_current) {
			cv.put(table_user_current, 1);
			if (user.is_phone_user && !MyUtils.isPhoneNumber(user.username)) {
				return false;
			}
			// The flags are cleared first and this row is then written with current 1, so the
			// account ends up as the only current one even though its own row was cleared too.
			String sqlstr = "UPDATE "+ table_user + " SET " + table_user_current + " = " + 0 + " WHERE " + table_user_current + " = 1";
			db_ihome.execSQL(sqlstr);
		} else {
			cv.put(table_user_current, 0);
		}
		cv.put(table_user_dev_type, dev_type);
		if(user.is_phone_user) {
			if (!MyUtils.isPhoneNumber(user.username)) {
				return false;
			}
			cv.put(table_is_phone_user, 1);
			cv.put(table_user_sn_or_phone, user.username);
			cv.put(table_user_password, MyCrypt.encrypt_passwd(Long.parseLong(user.username), user.password));
			db_ihome.update(table_user, cv, table_user_sn_or_phone + " = ?", new String[] { user.username });
		} else {
			cv.put(table_is_phone_user, 0);
			if(user.dev != null && user.num_dev > 0) {
				str_sn = MyUtils.FormatSn(user.dev[0].sn);
				cv.put(table_user_password, MyCrypt.encrypt_passwd(user.dev[0].sn, user.password));
				cv.put(table_user_sn_or_phone, str_sn);
				db_ihome.update(table_user, cv, table_user_sn_or_phone + " = ?", new String[] { str_sn });
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false for a null user or one with is_login false. The key is the username for phone
	 * users or the first device's formatted serial for device users. If any row has that key it is
	 * updated, otherwise a row is inserted, and the helper's result is returned.
	 */
	public boolean update_or_insert_user(Context cont, UserInfo user, boolean is_current, int dev_type) { 
		Cursor cursor = null;
		boolean result = false;
		if(user != null && user.is_login) {
			open_db_ihome(cont);
			String str_sn = null;
			if (user.is_phone_user) {
				str_sn = user.username;
			} else	{
				if (user.dev != null && user.num_dev > 0) {
					str_sn = MyUtils.FormatSn(user.dev[0].sn);
				} else {
					// The database is already open at this point, so it is closed before the early
					// return.
					close_db_ihome();
					return false;
				}
			}
			cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE sn_or_phone = ?;" , new String[] { str_sn });
			if (cursor.getCount() > 0) {
				result = update_user(user, is_current, dev_type);
			} else { 
				result = insert_user(user, is_current, dev_type);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			cursor = null;
			close_db_ihome();
		}
		return result;
	}

	/**
	 * Returns every stored account with its password decrypted. A 0 in column 3 builds a device
	 * user with one DevInfo whose serial comes from column 4 and sub_type from column 6. Any other
	 * value builds a phone user, and the row is dropped if the username is not a phone number. The
	 * current flag in column 5 becomes is_login.
	 */
	public ArrayList<UserInfo> get_alluser(Context cont) {
		UserInfo user = null;
		open_db_ihome(cont);
		ArrayList<UserInfo> user_list = new ArrayList<UserInfo>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + ";" , null);
		while(cursor.moveToNext()) {
			user = new UserInfo();
			user.username = cursor.getString(1);
			if (cursor.getInt(3) == 0) {
				user.is_phone_user = false;
				user.num_dev = 1;
				user.dev = new DevInfo[user.num_dev];
				DevInfo d = new DevInfo();
				d.name = user.username;
				d.sn = cursor.getLong(4);
				user.password = MyCrypt.decrypt_passwd(d.sn, cursor.getString(2));
				d.password = user.password;
				d.sub_type = cursor.getInt(6);
				user.dev[0] = d;
			} else	{
				if (!MyUtils.isPhoneNumber(user.username)) {
					continue;
				}
				user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
				user.is_phone_user = true;
			}
			if(cursor.getInt(5) == 0){
				user.is_login = false;
			} else {
				user.is_login = true;
			}
			user_list.add(user);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_ihome();
		return user_list;
	}

	/**
	 * Deletes by the same key that update_or_insert_user uses. It returns false only when a device
	 * user has no devices, and true otherwise, even if no row matched.
	 */
	public boolean remove_user(Context cont,UserInfo user) { 
		open_db_ihome(cont);
		String sn_or_phone = null;
		if(user.is_phone_user) {
			sn_or_phone = user.username;
		} else	{
			if (user.dev != null && user.num_dev > 0) {
				sn_or_phone = MyUtils.FormatSn(user.dev[0].sn);
			} else {
				close_db_ihome();
				return false;
			}
		}
		db_ihome.delete(table_user, table_user_sn_or_phone + " = ?", new String[] { sn_or_phone });
		close_db_ihome();
		return true;
	}

	/**
	 * Decodes rows the same way as get_alluser, but the SQL limits the query to rows whose phone
	 * flag is 1.
	 */
	public ArrayList<UserInfo> get_phone_user(Context cont) { 
		open_db_ihome(cont);
		ArrayList<UserInfo> user_list = new ArrayList<UserInfo>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE " + table_is_phone_user + "= 1;", null);
		while (cursor.moveToNext()) {
			UserInfo user = new UserInfo();
			user.username = cursor.getString(1);
			if (cursor.getInt(3) == 0) {
				user.is_phone_user = false;
				user.num_dev = 1;
				user.dev = new DevInfo[user.num_dev];
				DevInfo d = new DevInfo();
				d.name = user.username;
				d.sn = cursor.getLong(4);
				user.password = MyCrypt.decrypt_passwd(d.sn, cursor.getString(2));
				d.password = user.password;
				d.sub_type=cursor.getInt(6);
				user.dev[0] = d;
			}else{
				if (!MyUtils.isPhoneNumber(user.username)) {
					continue;
				}
				user.password = MyCrypt
						.decrypt_passwd(Long.parseLong(user.username),cursor.getString(2));
				user.is_phone_user = true;
			}
			if (cursor.getInt(5) == 0){
				user.is_login = false;
			} else {
				user.is_login = true;
			}
			user_list.add(user);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_ihome();
		return user_list;
	}

	/**
	 * Works like get_phone_user but for rows whose phone flag is 0.
	 */
	public ArrayList<UserInfo> get_device_user(Context cont) {
		open_db_ihome(cont);
		ArrayList<UserInfo> user_list = new ArrayList<UserInfo>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE " + table_is_phone_user + "= 0;", null);
		while (cursor.moveToNext()) {
			UserInfo user = new UserInfo();
			user.username = cursor.getString(1);
			if (cursor.getInt(3) == 0) {
				user.is_phone_user = false;
				user.num_dev = 1;
				user.dev = new DevInfo[user.num_dev];
				DevInfo d = new DevInfo();
				d.name = user.username;
				d.sn = cursor.getLong(4);
				user.password = MyCrypt.decrypt_passwd(d.sn, cursor.getString(2));
				d.password = user.password;
				d.sub_type = cursor.getInt(6);
				user.dev[0] = d;
			} else {
				if (!MyUtils.isPhoneNumber(user.username)) {
					continue;
				}
				user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
				user.is_phone_user = true;
			}
			if (cursor.getInt(5) == 0) {
				user.is_login = false;
			} else {
				user.is_login = true;
			}
			user_list.add(user);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_ihome();
		return user_list;
	}
	
	/**
	 * Returns null when no row has current set to 1. If several rows do, each one replaces user in
	 * turn and the last row read is returned. Unlike get_alluser, device users get no sub_type
	 * here.
	 */
	public UserInfo get_current_user(Context cont){
		open_db_ihome(cont);
		UserInfo user = null;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE " + table_user_current + "= 1;", null);
		while(cursor.moveToNext()) {
			user = new UserInfo();
			user.username = cursor.getString(1);
			if (cursor.getInt(3) == 0) {
				user.is_phone_user = false;
				user.num_dev = 1;
				user.dev = new DevInfo[user.num_dev];
				DevInfo d = new DevInfo();
				d.name = user.username;
				d.sn = cursor.getLong(4);
				user.password = MyCrypt.decrypt_passwd(d.sn, cursor.getString(2));
				d.password = user.password;
				user.dev[0] = d;
			} else	{
				if (!MyUtils.isPhoneNumber(user.username)) {
					continue;
				}
				user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
				user.is_phone_user = true;
			}
			if (cursor.getInt(5) == 0) {
				user.is_login = false;
			} else {
				user.is_login = true;
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_ihome();
		return user;
	}
	
	/**
	 * Each device gets its own table named sn_ plus the formatted serial. The other log methods
	 * build that same name and query it directly, so this must run for a device before its logs
	 * are inserted or read.
	 */
	public void initLog(Context cont,long deviceId) {
		String sn = MyUtils.FormatSn(deviceId);
		open_db_log(cont);
		String sql = "CREATE TABLE IF NOT EXISTS " + "sn_"+sn + "("
				+ "id integer primary key,"
				+ table_log_alarm_uuid+ " integer,"
				+ table_log_alarm_isread + " integer,"
				+ table_log_alarm_type+ " integer,"
				+ table_log_alarm_alarmid+ " integer,"
				+ table_log_alarm_time+ " integer,"
				+ table_log_alarm_duration+ " integer,"
				+ table_log_arlam_name + " varchar,"
				+ table_log_alarm_msg+ " varchar);";
		db_log.execSQL(sql);
		close_db_log();
	}
	
	/**
	 * A null array returns at once without opening log.db. Each message becomes a new row with an
	 * automatically assigned id, so inserting the same message twice stores two rows.
	 */
	public void insertLogs(Context cont,long deviceId,AlarmMsg[] logmsg) {
		String sn = MyUtils.FormatSn(deviceId);
		AlarmMsg tlog;
		if(logmsg != null) {
			open_db_log(cont);
			for (int i = 0; i < logmsg.length; i++) {
				tlog = logmsg[i];
				ContentValues cv = new ContentValues();
				cv.put(table_log_alarm_uuid, tlog.alarm_uuid);
				cv.put(table_log_alarm_isread, tlog.is_read ? 1 : 0);
				cv.put(table_log_alarm_type, tlog.alarm_type);
				cv.put(table_log_alarm_alarmid, tlog.alarm_id);
				cv.put(table_log_alarm_time, tlog.alarm_time);
				cv.put(table_log_alarm_duration, tlog.alarm_duration);
				cv.put(table_log_arlam_name,tlog.alarm_name);
				cv.put(table_log_alarm_msg,tlog.alarm_msg);
				db_log.insert("sn_" + sn, null, cv);
			}
			close_db_log();
		}
	}
	
	public ArrayList<AlarmMsg> get_logs(Context cont,long deviceId) { 
		open_db_log(cont);
		String sn = MyUtils.FormatSn(deviceId);
		// Rows come back newest first by the time column.
		Cursor cursor = db_log.rawQuery("SELECT * FROM " + "sn_"+sn + " ORDER BY time DESC;", null);
		ArrayList<AlarmMsg> logmsg = new ArrayList<AlarmMsg>();
		while(cursor.moveToNext()) {
			AlarmMsg log = new AlarmMsg();
			log.alarm_uuid = cursor.getInt(1);
			log.is_read = cursor.getInt(2) == 0?false:true;
			log.alarm_type = cursor.getInt(3);
			log.alarm_id = cursor.getInt(4);
			log.alarm_time = cursor.getInt(5);
			log.alarm_duration = cursor.getInt(6);
			log.alarm_name = cursor.getString(7);
			log.alarm_msg = cursor.getString(8);
			logmsg.add(log);
		}
		if(!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_log();
		return logmsg;
	}
	
	/**
	 * Counts the rows whose isread is 0, using the row count of the query's cursor.
	 */
	public int get_unread_logs(Context cont,long deviceId) {
		open_db_log(cont);
		String sn = MyUtils.FormatSn(deviceId);
		Cursor cursor = db_log.rawQuery("SELECT * FROM " + "sn_"+sn + " WHERE " + table_log_alarm_isread + " = 0;", null);
		int unreadlogs = cursor.getCount();
		if(!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_log();
		return unreadlogs;
		
	}
	
	/**
	 * Gives the same count narrowed to one alarm id and alarm type; both integers are written
	 * straight into the SQL text.
	 */
	public int get_unread_logs(Context cont,long deviceId,int local_id,int alarm_type) {
		open_db_log(cont);
		String sn = MyUtils.FormatSn(deviceId);
		Cursor cursor = db_log.rawQuery("SELECT * FROM " + "sn_" + sn + " WHERE " + table_log_alarm_isread +" = 0" +" AND " + table_log_alarm_alarmid + " = " + local_id
				+" AND " + table_log_alarm_type + " = " + alarm_type +";", null);
		int unreadlogs = cursor.getCount();
		if(!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_log();
		return unreadlogs;
	}
	
	public void delete_log(Context cont,long deviceId,int uuid) {
		open_db_log(cont);
		String sn = MyUtils.FormatSn(deviceId);
		// Removes every row with this uuid, which is passed as a bound string argument.
		db_log.delete("sn_" + sn, table_log_alarm_uuid + " = ?", new String[] { uuid+"" });
		close_db_log();
	}

	/**
	 * Counts the unread rows for this alarm id before the UPDATE marks every row with that id as
	 * read. The return value is therefore the number of rows that changed from unread to read;
	 * counting after the update would give 0.
	 */
	public int set_log_read(Context cont,long deviceId, int local_id) {
		String sn = MyUtils.FormatSn(deviceId);
		open_db_log(cont);
		int ret = 0;
		Cursor cursor = db_log.rawQuery("SELECT * FROM " + "sn_"+sn + " WHERE " + table_log_alarm_isread +" = 0" +" AND " + table_log_alarm_alarmid + " = " + local_id+";", null);
		ret = cursor.getCount();
		String sqlstr = "UPDATE "+ "sn_" + sn + " SET " + table_log_alarm_isread + " = " + 1 + " WHERE " + table_log_alarm_alarmid + " = " + local_id;
		db_log.execSQL(sqlstr);
		if(!cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		close_db_log();
		return ret;
	}

	public void set_all_log_read(Context cont,long deviceId) {
		String sn = MyUtils.FormatSn(deviceId);
		open_db_log(cont);
		String sqlstr = "UPDATE "+ "sn_" + sn + " SET " + table_log_alarm_isread + " = " + 1 + " WHERE " + table_log_alarm_isread + " = 0";
		db_log.execSQL(sqlstr);
		close_db_log();
		return;
	}
}
