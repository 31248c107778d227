/*
 * Opens the quick configuration flow: it reads "dev_sn" from the extras (0 when missing) and hands
 * it to QuikConfigerTwo when the next button is clicked. The static qconfigOne exposes the latest
 * instance.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnezo.annotation.event.OnClick;

public class QuikConfigerOne extends BaseActivity {

	private Bundle Extras;
	long dev_sn;
	/**
	 * Holds the most recently created instance; it is cleared when that instance is destroyed.
	 */
	public static QuikConfigerOne qconfigOne = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quik_configer_one);
		setTitleVisibility(true);

		qconfigOne = this;
		setTitle(getString(R.string.quik_configer) + "-"
				+ getString(R.string.quik_configer_pre));
		Extras = getIntent().getExtras();

		if (Extras != null) {
			dev_sn = Extras.getLong("dev_sn", 0);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@OnClick(R.id.btn_quik_configer_next)
	public void toQuikTwoPage(View v) {

		Intent it = new Intent(QuikConfigerOne.this, QuikConfigerTwo.class);
		it.putExtra("dev_sn", dev_sn);
		startActivity(it);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only if it still points here, so destroying an older instance
		// keeps a newer one's reference.
		if (qconfigOne == this) {
			qconfigOne = null;
		}
		super.onDestroy();
	}

}
