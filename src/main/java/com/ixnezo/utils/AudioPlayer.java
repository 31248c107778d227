/*
 * Plays a stream of 16-bit mono 8 kHz PCM, pulled from CLib on a background thread. startPlaying
 * records the handle and starts a thread that runs run(). run owns the AudioTrack it creates and
 * keeps writing chunks until stopPlaying sets the stop flag. setMute pauses pulling without ending
 * the thread.
 */
package com.ixnezo.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.SoundData;

public class AudioPlayer implements Runnable{

	private static AudioPlayer player;
	
	private AudioTrack audioTrack;
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int slave_handle = 0;
	private volatile boolean stoping = false;
	private volatile boolean mute = false;
	private Thread this_thread = null;
	
	public static AudioPlayer getInstance(){
		if(player == null)			
			player = new AudioPlayer();
		return player;
	}
	
	private boolean initAudioTrack(){
		boolean rlt = true;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfig, audioFormat);
		if(bufferSize < 0){
			Log.Video.e("initAudioTrack error!");
			rlt = false;
		}
		else{
			int minBufSize = 16000;
			// Raises the buffer to at least 16000 bytes, one second of 8000 samples at 2 bytes
			// each; a reported minimum of 4096 becomes 16000.
			bufferSize = (bufferSize < minBufSize) ? minBufSize : bufferSize;
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		return rlt;
		
	}
	
	public void startPlaying(int slave_handle){
		this.slave_handle = slave_handle;
		stoping = false;
		this_thread = new Thread(this);
		this_thread.start();
	}
	
	public void stopPlaying(){
		stoping = true;
		// The interrupt wakes a 50 ms sleep early. The caught exception returns control to the
		// loop, which then sees the stop flag.
		this_thread.interrupt();
	}
	
	public void setMute(boolean mute){
		this.mute = mute;
	}
	
	public boolean getMute(){
		return mute;
	}
	
	@Override
	public void run() {
		if(this.initAudioTrack()){			
			// This thread's own track, so that a later start's track is not stopped here.
			AudioTrack track = audioTrack;
			// A mute set before the thread reaches here is cleared.
			mute = false;
			while(!stoping ){
				if(mute){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else{
					SoundData sd = CLib.ClAudioGetSound(slave_handle);
					if(sd != null){
						// In stream mode write blocks until the chunk is queued, which paces the
						// loop to playback.
						track.write(sd.data, 0, sd.data.length);
						sd.data = null;
					}
					else {
						// When no data is ready, waits 50 ms instead of spinning.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			track.stop();
			track.release();
			Log.Video.w("end playing");
		}
		else{
			Log.Video.e("initAudioTrack error!");
		}
	}

}
