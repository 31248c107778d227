package com.ixnezo.clib;

/**
 * A video record timer.
 */
public class VrtItem {
	public int id;
	public int hour;
	public int minute;
	public int week;
	public int last;                //持续分钟数
	public String name;
	public boolean enable;
	public boolean is_once;
	public int location_time;       //一次性定时器的本地开始时间，秒
}
