package com.ixnezo.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs an uncaught exception with its stack trace, appends it to crash.log in the app's files
 * folder, then hands it to the handler that was installed before (which ends the app).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * Called from every activity's onCreate; it installs itself only once.
	 */
	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String report = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
				+ " thread " + thread.getName() + "\n" + android.util.Log.getStackTraceString(ex);
		Log.Activity.e("Uncaught exception: " + report);
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "crash.log"), true)) {
			out.write(report + "\n");
		} catch (IOException e) {
			Log.Activity.e("crash.log: " + e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
