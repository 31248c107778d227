/*
 * A video link's capabilities and recording state, with its record timers.
 */
package com.ixnezo.clib;

public class VideoInfo {
	public boolean has_establish;   //视频连接已建立
	public boolean has_ptz;
	public boolean has_audio;
	public boolean has_audio_speek;
	public boolean is_h264;
	public boolean record_enable;
	public int record_status;
	public VrtItem []timer;
}
