/*
 * A plug's state, metering and timers; electric_total 1234 means 12.34 kWh, since the unit is 0.01
 * kWh.
 */
package com.ixnezo.clib;

public class PlugInfo {
	public boolean is_on;
	public int current;             //电流，单位0.1A
	public int voltage;             //电压，单位V
	public int electric_total;      //总电量，单位0.01度
	public int electric_section;    //阶段电量，单位0.01度
	public int section_begin_time;  //阶段电量起始时间，秒
	public boolean next_on;         //下一个定时动作是开还是关
	public int next_minute;         //距下一个定时动作的分钟数，0表示没有
	public PlugTimer []timer;
}
