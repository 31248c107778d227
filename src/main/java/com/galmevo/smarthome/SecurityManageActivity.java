/*
 * A security menu screen. onCreate stores the "handle" extra in slave_handle, or 0 without extras.
 * The two @OnClick methods forward that value as "handle" to AlarmPhoneManagementActivity or to
 * AlarmLogDetailListActivity.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnezo.annotation.event.OnClick;

public class SecurityManageActivity extends BaseActivity {

	private Bundle Extras;
	int slave_handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_security_management);
		setTitleVisibility(true);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
		}
		setTitle(getString(R.string.tab_safe));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@OnClick(R.id.button_bind_phone_num)
	public void onClickPhoneManagement(View view) {
		Intent it = new Intent(SecurityManageActivity.this, AlarmPhoneManagementActivity.class);
		it.putExtra("handle", slave_handle);
		startActivity(it);
	}
	
	@OnClick(R.id.button_safe_log)
	public void onClickAlarmJournal(View view) {
		Intent it = new Intent(SecurityManageActivity.this, AlarmLogDetailListActivity.class);
		it.putExtra("handle", slave_handle);
		startActivity(it);
	}
}
