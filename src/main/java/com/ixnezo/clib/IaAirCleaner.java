/*
 * An air cleaner's state and readings; temp 235 means 23.5 degrees, since the unit is 0.1 degree.
 */
package com.ixnezo.clib;

public class IaAirCleaner {
	public boolean onoff;
	public int pm25;
	public int power;               //功率，W
	public int temp;                //温度，单位0.1度
	public int rh;                  //湿度
	public int speed;
	public int timer;               //定时分钟数，0表示没有
	public boolean anion;           //负离子
	public boolean ultra;           //紫外线
}
