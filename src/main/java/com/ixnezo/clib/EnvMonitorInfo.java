/*
 * Public fields for one city's weather text and air readings, each group with its own done flag.
 */
package com.ixnezo.clib;

public class EnvMonitorInfo {
	public String city;
	public boolean get_weather_done;
	public String temperature;
	public String weather;
	public boolean get_air_done;
	public int humidity;
	public int aqi;
	public int pm25;
	public String air_quality;
}
