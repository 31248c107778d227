package com.ixnezo.clib;

/**
 * One alarm log entry. alarm_time is in seconds since 1970, alarm_duration in seconds.
 */
public class AlarmMsg {
	public int alarm_uuid;          //日志序号，越大越新
	public boolean is_read;
	public int alarm_type;          //报警设备类型，同 Equipment.dev_type
	public int alarm_id;            //报警设备的 local_id
	public int alarm_time;
	public int alarm_duration;
	public String alarm_name;
	public String alarm_msg;
}
