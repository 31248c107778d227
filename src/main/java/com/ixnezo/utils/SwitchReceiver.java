/*
 * Forwards a broadcast to SwitchAccountActivity, copying the handle extra (default 0) and the
 * username extra when extras exist. NEW_TASK is added because the start comes from a receiver
 * context.
 */
package com.ixnezo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmevo.smarthome.SwitchAccountActivity;

public class SwitchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle Extras = intent.getExtras();
		Intent it = new Intent(context, SwitchAccountActivity.class);
		if (Extras != null) {
			it.putExtra("handle", Extras.getInt("handle", 0));
			it.putExtra("username", Extras.getString("username"));
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(it);
	}

}
