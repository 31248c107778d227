/*
 * Each level method checks the enabled flag set at construction, then sends the message to
 * android.util.Log and to writeFile. writeFile appends to the shared file only while the static
 * LoggerConfig.WRITEFILE switch is on, so one switch covers every Logger instance.
 */
package com.ixnezo.utils.logger;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A tagged logger that writes to the Android log while enabled. With LoggerConfig.WRITEFILE set,
 * each line is also appended to ihome/log.txt on external storage.
 */
public class Logger {
	private final String tag;
	/**
	 * When false, every level method returns at once, so the file gets nothing either.
	 */
	private final boolean enabled;

	public Logger(String tag, boolean enabled) {
		this.tag = tag;
		this.enabled = enabled;
	}

	public void d(String msg) {
		if (enabled) {
			android.util.Log.d(tag, msg);
			writeFile("D", msg);
		}
	}

	public void i(String msg) {
		if (enabled) {
			android.util.Log.i(tag, msg);
			writeFile("I", msg);
		}
	}

	public void w(String msg) {
		if (enabled) {
			android.util.Log.w(tag, msg);
			writeFile("W", msg);
		}
	}

	public void e(String msg) {
		if (enabled) {
			android.util.Log.e(tag, msg);
			writeFile("E", msg);
		}
	}

	/**
	 * Each line reads time, space, level letter, slash, tag, colon and message. The file is opened
	 * in append mode and closed again for every line.
	 */
	private void writeFile(String level, String msg) {
		if (LoggerConfig.WRITEFILE) {
			File file = new File(Environment.getExternalStorageDirectory(), "ihome/log.txt");
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			// The lock is on the class, not the instance, so lines from all Logger objects share
			// the one file without interleaving. mkdirs runs each time, so a removed folder is
			// made again.
			synchronized (Logger.class) {
				file.getParentFile().mkdirs();
				try (FileWriter out = new FileWriter(file, true)) {
					out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
				} catch (IOException e) {
					// The error goes only to the Android log, not back through writeFile, so a
					// failing file cannot loop.
					android.util.Log.e(tag, "log file: " + e);
				}
			}
		}
	}
}
