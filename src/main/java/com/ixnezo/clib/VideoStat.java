/*
 * Current video stream settings and viewer count, with quality held as one of the QUALITY_* codes.
 */
package com.ixnezo.clib;

public class VideoStat {
	public int quality;
	public int width;
	public int height;
	public int fps;
	public int bitrate;
	public int client_count;

	public boolean is_tcp;
	public boolean is_custom_quality;
	public byte[] resv;
	
	public VideoStat() {
		// Defaults to smart quality with all sizes and rates at zero; is_tcp and is_custom_quality
		// stay false and resv stays null.
		quality = QUALITY_SMART;
		width = height = fps = bitrate = client_count = 0;
	}

	public static final int QUALITY_SMART = 0;
	public static final int QUALITY_SMOOTH = 1; // liuchanging
	public static final int QUALITY_CLEAR = 2; // gaoqing
	public static final int QUALITY_720P = 3;
}
