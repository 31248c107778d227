/*
 * Reuses one static Toast and replaces its text, so repeated alerts update it instead of queueing.
 */
package com.ixnezo.view;

import android.content.Context;
import android.widget.Toast;

public class AlertToast {
	private static Toast toast = null;
	public static void showAlert(Context c, CharSequence msg)
	{
		if(toast == null) toast = Toast.makeText(c, msg, Toast.LENGTH_LONG);
		else toast.setText(msg);
		toast.show();
	}
}
