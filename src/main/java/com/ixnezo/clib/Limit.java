/*
 * Holds the size limits reported for a device: maximum counts of scenes, timers, areas, equipment
 * and keys, and maximum lengths of the names, passwords and messages that go with them, plus video
 * parameters. It has no behavior; callers read the fields to bound input.
 */
package com.ixnezo.clib;

public class Limit {
	public int max_user_name_len ;
	public int max_user_passwd_len;
	public int max_scene_name_len;
	public int max_scene_timer_name_len;
	public int max_record_timer_name_len;
	public int max_008_timer_name_len;
	public int max_scene;
	public int max_scene_timer;
	public int max_record_timer;
	public int max_008_timer;
	public int max_alarm_msg_len;
	public int max_mod_name_len;
	public int max_area;                      //区域
	public int max_area_name_len;             //区域名
	public int max_equipment;                 //最大射频设备个数
	public int max_eq_name_len;               //射频设备名长度
	public int max_key_of_eq;                 //一个射频设备最多几个按键
	public int max_key_name_len;              //射频设备按键名长度
	public int max_phone_model_len;
	public int max_belter_user;
	public int max_belter_user_name_len;
	public int max_wifi_ssid_len;         //wifi最大ssid字符串长度
	public int max_wifi_passwd_len;       //传递时wifi密码的最大长度
	public int max_bind_name_len;       //绑定名的最大长度
	public int max_bind_message_len;
	public VideoParam []video_param;
}
