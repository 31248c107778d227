package com.ixnezo.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixnezo.clib.CLib;

import java.util.Arrays;

/**
 * Singleton, the talk-back side of AudioPlayer. While recording, the run loop reads 8000 Hz mono
 * 16-bit PCM from the microphone and passes each block to CLib for slave_handle, which sends it
 * to the camera.
 */
public class AudioRecorder implements Runnable {

	private static AudioRecorder recorder;

	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// 40 ms of audio per block: 8000 × 2 bytes × 0.04 s.
	private int blockSize = 640;
	private int slave_handle = 0;
	private volatile boolean recording = false;
	private volatile Thread this_thread = null;

	public static AudioRecorder getInstance() {
		if (recorder == null)
			recorder = new AudioRecorder();
		return recorder;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Marks recording at once, so an isRecording check right after sees it.
	 */
	public void startRecording(int slave_handle) {
		this.slave_handle = slave_handle;
		recording = true;
		this_thread = new Thread(this);
		this_thread.start();
	}

	/**
	 * The loop ends after the block it is reading.
	 */
	public void stopRecording() {
		recording = false;
	}

	/**
	 * Null when the microphone cannot be opened.
	 */
	private AudioRecord openAudioRecord() {
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		if (bufferSize < 0) {
			return null;
		}
		bufferSize = Math.max(bufferSize, blockSize * 4);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return null;
		}
		return record;
	}

	@Override
	public void run() {
		AudioRecord audioRecord = openAudioRecord();
		if (audioRecord != null) {
			byte[] buffer = new byte[blockSize];
			audioRecord.startRecording();
			// A newer startRecording replaces this_thread, which also ends this loop.
			while (recording && this_thread == Thread.currentThread()) {
				int len = audioRecord.read(buffer, 0, buffer.length);
				if (len > 0) {
					CLib.ClAudioPutSound(slave_handle, Arrays.copyOf(buffer, len));
				}
			}
			audioRecord.stop();
			audioRecord.release();
			Log.Video.w("end recording");
		} else {
			recording = false;
			Log.Video.e("openAudioRecord error!");
		}
	}
}
