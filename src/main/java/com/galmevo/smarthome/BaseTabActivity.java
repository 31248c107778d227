package com.galmevo.smarthome;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Base of the tab screens: BaseActivity's title bar and more-menu above a TabHost whose tabs are
 * child activities. The child activities run in a LocalActivityManager, as in an ActivityGroup,
 * and follow this activity's life cycle. The layout given to setContentView must hold a TabHost
 * with the id android:id/tabhost (with android:id/tabs and android:id/tabcontent inside).
 */
public class BaseTabActivity extends BaseActivity {
	private static final String STATES_KEY = "android:states";
	protected TabHost tabHost;
	protected LocalActivityManager mLocalActivityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle states = savedInstanceState != null ? savedInstanceState
				.getBundle(STATES_KEY) : null;
		// single mode: only the current tab's activity is resumed
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(states);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The subclasses call tabHost.setup() again; that keeps the activity manager set here.
		tabHost.setup(mLocalActivityManager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = mLocalActivityManager.saveInstanceState();
		if (state != null) {
			outState.putBundle(STATES_KEY, state);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}
}
