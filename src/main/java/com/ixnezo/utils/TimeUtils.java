/*
 * Turns a duration into localized text made of day, hour, minute or second parts. The unit words
 * come from string resources and are plural only when the count is above 1.
 */
package com.ixnezo.utils;

import android.content.Context;

import com.galmevo.smarthome.R;

public class TimeUtils {
	/**
	 * The input is in minutes. With format_hour, 1500 gives 0 minutes and 25 hours, which splits
	 * into 1 day and 1 hour, so the result is one day followed by one hour. Without format_hour,
	 * 1500 gives 25 hours. Parts that are zero are left out.
	 */
	public static String durationFormat(Context cont,int timetxt,boolean format_hour){
		String timestr = "0" + cont.getString(R.string.timeformat_min);
		int h=0,m=0,d=0;
		int temp = 0;
		if(timetxt == 0) {
			timestr = "0" + cont.getString(R.string.timeformat_min);
			return timestr;
		}
		timestr = "";
		temp = timetxt%60;
		timetxt = timetxt/60;
		m =  temp;
		if(format_hour){
			d = timetxt/24;
			timetxt = timetxt%24;
			if(d>1){
				timestr += "" + d + cont.getString(R.string.timeformat_days);
			}else if(d == 1){
				timestr += "" + d + cont.getString(R.string.timeformat_day);
			}
		}
		h = timetxt;
		if(h>1){
			timestr += "" + h + cont.getString(R.string.timeformat_hours);
		}else if(h == 1){
			timestr += "" + h + cont.getString(R.string.timeformat_hour);
		}
		if(m>1){
			timestr += "" + m + cont.getString(R.string.timeformat_mins);
		}else if(m == 1){
			timestr += "" + m + cont.getString(R.string.timeformat_min);
		}
		return timestr;
	}

	public static String durationFormatSecond(Context context,int timetxt){
		String timestr = "";
		if (timetxt == 0) {
			timestr = 0 + context.getString(R.string.timeformat_second);
		}else {
			int h = 0;
			int m = 0;
			int s = 0;
			int d = 0;
			int temp = 0;
			temp = timetxt % 3600; 
			// Exactly 3600 takes this branch and prints as one hour.
			if (timetxt >= 3600) {
				d = timetxt / 3600 / 24;
				h = timetxt / 3600 - d*24;
				if (temp != 0) {
					if (temp >= 60) {
						m  = temp / 60;
						s  = temp % 60 != 0 ? temp % 60 : 0;
					}else {
						s =  temp;
					}
				}
			}else {
				m = timetxt / 60;
				s = (timetxt % 60 != 0) ? timetxt % 60 : 0;
			}
			// Once a larger unit is nonzero, every smaller unit is printed even when it is zero,
			// and seconds are always printed. A count of 0 takes the singular word, so 3661 gives
			// 1 hour, 1 minute and 1 second, and 60 gives 1 minute and 0 seconds.
			timestr = d > 0 ? (d > 1 ? (d+context.getString(R.string.timeformat_days)):(d +context.getString(R.string.timeformat_day))) : "";
			timestr += d > 0 || h > 0? (h > 1 ? (h+context.getString(R.string.timeformat_hours)):(h +context.getString(R.string.timeformat_hour))) : "";
			timestr += d > 0 || h > 0 ||m > 0? (m > 1 ? (m+context.getString(R.string.timeformat_mins)):(m +context.getString(R.string.timeformat_min))) : "";
			timestr += s > 1 ? (s+context.getString(R.string.timeformat_seconds)):(s +context.getString(R.string.timeformat_second));
		}
		return timestr; 
	}
}
