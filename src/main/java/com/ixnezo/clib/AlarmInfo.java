package com.ixnezo.clib;

/**
 * Alarm settings of one alarm equipment.
 */
public class AlarmInfo {
	public boolean isLearned;       //是否已录入报警码
	public boolean push_enable;
	public boolean sms_enable;
	public String alarm_msg;        //报警短信内容
	public int phone_num;
	public String []phone_list;     //关联的报警电话
	public int scene;               //联动情景句柄，0表示没有
	public int soundline_on;        //1 声光报警开启 0 关闭
	public int soundline_num;
	public int []soundline;         //绑定的声光报警器句柄
}
