/*
 * Management menu for one device, named by the "handle" extra, with entries for areas, phone
 * binding and per-camera video timers. onCreate looks up the device once and hides the bind-phone
 * row when the device reports offline. The click handlers then read that cached DevInfo. The video
 * timer entry collects slaves that have video and status 2, then opens the timer page directly for
 * a single match or shows a chooser for several.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemManageActivity extends BaseActivity {

	private Bundle Extras;
	DevInfo dev;
	@ViewInject(R.id.rel_bind_phone)
	RelativeLayout rel_bind_phone;
	/**
	 * Rebuilt on each video timer click. The chooser's which index refers to positions in this
	 * list.
	 */
	private List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();

	/**
	 * Device handle from the intent, 0 when there are no extras. It is passed on to the area and
	 * bind-phone screens.
	 */
	int slave_handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_management);
		setTitleVisibility(true);
		setTitle(getString(R.string.systems_management));
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
		}

		// Looked up only here. Later clicks use this snapshot and show a data error toast if it is
		// null.
		dev = CLib.DevLookup(slave_handle);
		// Offline devices hide the bind-phone row. A device the library no longer knows is null.
		if (dev != null && dev.net_type == DevInfo.NT_DEVICE_OFFLINE) {
			rel_bind_phone.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@OnClick({ R.id.rel_area })
	protected void areaButtonClick(View v) {
		Intent it = new Intent(SystemManageActivity.this, AreaActivity.class);
		it.putExtra("handle", slave_handle);
		startActivity(it);
	}

	@OnClick({ R.id.rel_bind_phone })
	protected void bindPhoneClick(View v) {
		if (dev == null) {
			AlertToast.showAlert(this, getString(R.string.common_err_getdata));
			return;
		}
		int login_type = dev.login_type;
		Log.CLib.i(String.format("登陆类型： login_type=%d",login_type));
		// Unbind or normal login opens the tip page with the login type. Bound opens the tab page.
		// Any other login type does nothing.
		if(login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL)
		{
			Intent it = new Intent(SystemManageActivity.this, BindPhoneTipActivity.class);
			it.putExtra("handle", slave_handle);
			it.putExtra("login_type", login_type);
			startActivity(it);
		}
		else if(login_type == DevInfo.LT_BIND)
		{
			Intent it = new Intent(SystemManageActivity.this, BindPhoneTabActivity.class);
			it.putExtra("handle", slave_handle);
			startActivity(it);
		}
	}
		
		
	@OnClick({ R.id.rel_video_timer })
	protected void videoTimerButtonClick(View v) {
		String[] items;
		mdata.clear();
		if (dev == null) {
			AlertToast.showAlert(this, getString(R.string.common_err_getdata));
			return;
		}
		// Slaves occupy dev.objs from idx_slave for num_slave entries. For example, idx_slave 3
		// and num_slave 2 scans objs[3] and objs[4].
		int num_end = dev.num_slave + dev.idx_slave;
		int num_idx = dev.idx_slave;
		for (int i = num_idx; i < num_end; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			Slave slave = (Slave) dev.objs[i];
			if (slave.has_video() && slave.status == 2) {
				map.put("handle", slave.handle);
				map.put("name", slave.name);
				mdata.add(map);
				System.out.println("video_handle:" + slave.handle + ",name:"
						+ slave.name);
			}
		}
		int len = 0;
		if (mdata != null) {
			len = mdata.size();
		}
		// Zero matches shows a no-device toast. One match goes straight to its timer page. More
		// matches fill a names array in mdata order for the chooser.
		if (mdata == null || len == 0) {
			AlertToast.showAlert(SystemManageActivity.this,
					getString(R.string.timer_null_dev));
		} else if (len == 1) {
			toVideoTimerPage((Integer) mdata.get(0).get("handle"));
		} else {
			items = new String[len];
			for (int i = 0; i < len; i++) {
				items[i] = (String) mdata.get(i).get("name");
			}
			new CustomDialog(SystemManageActivity.this)
					.setTitle(getString(R.string.timer_choose_dev))
					.setCancelable(true)
					.setItems(items,
							new CustomDialogInterface.OnClickListener() {

								@Override
								public void onClick(
										CustomDialogInterface dialog,
										int which, CharSequence item) {
									// which indexes items, which is built in mdata order, so it
									// picks the matching slave handle.
									toVideoTimerPage((Integer) mdata
											.get(which).get("handle"));
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Receives a slave handle, not the device handle held in slave_handle.
	 */
	protected void toVideoTimerPage(int handle) {
		Intent it = new Intent(this, VideoTimerListActivity.class);
		it.putExtra("handle", handle);
		startActivity(it);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		// Only logs the event around the base handler. This screen takes no action of its own on
		// events.
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("Recv a Handle  mesage, event = " + event);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
