package com.ixnezo.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
	/**
	 * Vibrates once for milliseconds, as feedback for a button press.
	 */
	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
