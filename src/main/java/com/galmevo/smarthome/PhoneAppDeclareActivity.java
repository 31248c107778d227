/*
 * Shows the static declaration layout under its title, with no input or other logic.
 */
package com.galmevo.smarthome;

import android.os.Bundle;

public class PhoneAppDeclareActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_declare);
		setTitle(getString(R.string.phone_declare_title));
	}
}
