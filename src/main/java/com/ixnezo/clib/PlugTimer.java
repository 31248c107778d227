package com.ixnezo.clib;

public class PlugTimer {
	public int id;
	public int sort;                //1 表示下一个将执行的定时器
	public int hour;
	public int minute;
	public int week;
	public int last;                //持续分钟数
	public String name;
	public boolean enable;
	
	/** Same time-zone offset in hours as Timer.getZone. */
	public static int getZone(){
		return Timer.getZone();
	}
}
