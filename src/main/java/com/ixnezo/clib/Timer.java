/*
 * Schedule entry with start hour and minute, week, duration and flags, plus helpers for the local
 * UTC offset and for filling a new timer form.
 */
package com.ixnezo.clib;

import android.content.Context;
import android.widget.TextView;

import com.galmevo.smarthome.R;

import java.util.Calendar;

public class Timer {
	public int id;
	public int sort;
	public int hour;
	public int minute;
	public int week;
	public int last;
	public String name;
	public boolean is_once;
	public boolean enable;
	public int location_time;   //保留字，注意，线程函数只能用作於在web soft中使用，本地软件保留不能使用它
	public static int getZone(){
		Calendar calendar = Calendar.getInstance();
		int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
		int dstOffset = calendar.get(Calendar.DST_OFFSET);
		// Raw and DST offsets are in milliseconds, and integer division truncates: +5:30 (19800000
		// ms) gives 5, and -3:30 gives -3.
		int zone = (zoneOffset + dstOffset) / 1000 / 3600;
		return zone;
	}
	
	public static void setDefault(Context cont, TextView timer_name,
			TextView start_time,TextView last,TextView repeat, int num) {
		Calendar c = Calendar.getInstance();
		int curHours = c.get(Calendar.HOUR_OF_DAY);
		int curMinutes = c.get(Calendar.MINUTE);
		timer_name.setText(cont.getString(R.string.timer_name)+num);
		// Minutes are zero-padded but hours are not, so 9 hours 5 minutes shows as 9:05.
		start_time.setText(curHours + ":" + String.format("%02d", curMinutes));
		repeat.setText(cont.getString(R.string.timer_week_no_day));
		// New timers default to a 30-minute duration and the no-repeat label.
		last.setText("00:30");
	}
}
