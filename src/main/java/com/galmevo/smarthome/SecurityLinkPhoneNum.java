/*
 * Shows one device's alarm phone numbers as a checkbox list, so the user can choose which numbers
 * an equipment item links to and can add new numbers. onCreate reads the device "handle" and the
 * "eq_handle" extras. It loads the linked numbers from the equipment's alarm_info, then the
 * device's full list, and builds isChecked from the two. The adapter draws one row per number.
 * Ticking a box rebuilds connect_phone_list from isChecked and sends it with ClEqSetAlarmPhones.
 * Adding a number only calls ClUserAddAlarmPhone; CallbackHandler reloads both lists when the
 * library reports back.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Scene;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class SecurityLinkPhoneNum extends BaseActivity {
	private Bundle Extras;
	/**
	 * Device handle from the extras, or 0 when there are none. It is used for DevLookup and for
	 * adding a phone number.
	 */
	private int handle = 0;
	/**
	 * Equipment handle whose alarm phone links are read here and written by the checkbox listener.
	 */
	private int eq_handle;
	@ViewInject(R.id.list)
	ListView list_phone;
	@ViewInject(R.id.RelativeLayout_page_list)
	RelativeLayout air_tip;
	private SceneAdapter phone_adapter;
	/**
	 * phone_number_list holds the device's numbers in row order. connect_phone_list is the subset
	 * linked to the equipment. isChecked runs parallel to phone_number_list, one flag per row.
	 */
	String[] phone_number_list = null;
	String[] connect_phone_list = null;
	boolean[] isChecked = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.equip_link_phone_num));
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			eq_handle = Extras.getInt("eq_handle", 0);
		}
		initViews();
		// Linked numbers must be loaded first, because getPhoneList marks each row against
		// connect_phone_list.
		getConectPhoneList();
		getPhoneList();
	}
	private void getConectPhoneList(){
		Equipment equipment = (Equipment) CLib.ObjLookupByHandle(eq_handle);
		// If the equipment or its alarm_info is missing, connect_phone_list keeps its last value,
		// which is null on the first load, so no row comes up checked.
		if(equipment != null && equipment.alarm_info != null){
			connect_phone_list = equipment.alarm_info.phone_list;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		list_phone.setBackgroundResource(R.drawable.com_bank_bg);
		list_phone.setDivider(null);
		phone_adapter = new SceneAdapter(this);
		list_phone.setAdapter(phone_adapter);
		setTitle(R.string.safe_link_phone);
		air_tip.setVisibility(View.GONE);
		addTitleButton(R.drawable.controls_com_add_button_selector,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAddPhone();
					}
				});
	}

	private void showAddPhone() {
		View layout = getLayout(R.layout.input_alarm_phone);
		final EditText edt_phone = (EditText)ViewUtils.findViewById(this,layout,R.id.EditText_input_alarm_phone);
		new CustomDialog(this).setTitle(getString(R.string.add_alarm_phone)).setView(layout).
		setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				// The input is trimmed before validation. A number already in phone_number_list is
				// rejected with a toast, so no duplicate is sent.
				String phone = edt_phone.getText().toString().trim();
				if (MyUtils.isPhoneNumber(phone)) {
					if(MyUtils.containPhoneNumber(phone, phone_number_list)){
						AlertToast.showAlert(SecurityLinkPhoneNum.this, getString(R.string.alarm_same_phone));
					}else{
						// The list is not refreshed here. The new number only appears once
						// CallbackHandler gets one of its reload events and calls getPhoneList.
						int ret = CLib.ClUserAddAlarmPhone(handle, phone);
						Log.CLib.i("添加电话号码：ret=" + ret);
					}
				} else {
					AlertToast.showAlert(SecurityLinkPhoneNum.this, getString(R.string.err_input_phone_err));
				}
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	private void getPhoneList() {
		DevInfo dev = CLib.DevLookup(handle);
		// With no device or no phone list, the method returns early, and the old arrays and rows
		// stay as they were.
		if ((dev == null) || (dev.phone_list == null)) {
			return;
		}
		phone_number_list = dev.phone_list;
		if(phone_number_list != null){
			// isChecked is resized to match the phone list on every reload and set from
			// connect_phone_list. getView refreshes each entry as rows are drawn.
			isChecked = new boolean[phone_number_list.length];
			for(int i=0 ; i<isChecked.length ; ++i){
				isChecked[i] = false;
				for (int j = 0; (connect_phone_list != null) && (j < connect_phone_list.length); j++) {
					if(connect_phone_list[j].toString().equals(phone_number_list[i].toString())){
						isChecked[i] = true;
						break;
					}
				}
			}
			// An empty list still reaches notifyDataSetChanged, so getCount drops to 0 and the
			// rows clear while the toast shows.
			if(phone_number_list.length == 0){
				AlertToast.showAlert(this, getString(R.string.alarm_no_phone));
			}
			phone_adapter.notifyDataSetChanged();
		}
	}
	/*************************************** 界面适配器 ************************************************/
	private class SceneAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private SceneAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so the adapter is safe to attach before any data is
			// loaded.
			return phone_number_list == null ? 0 : phone_number_list.length;
		}

		@Override
		public Object getItem(int position) {
			return phone_number_list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the view tag, so the inflate and inject steps
			// run only for new rows.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, SecurityLinkPhoneNum.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.txt_desp_line1.setText(phone_number_list[position]);
			holder.check_box.setVisibility(View.VISIBLE);
			if (phone_number_list != null) {
				boolean is_sel = false;
				// Linear search of the linked numbers. A null connect_phone_list leaves is_sel
				// false, so the row shows unchecked.
				for (int i = 0; (connect_phone_list != null) && (i < connect_phone_list.length); i++) {
					if(connect_phone_list[i].toString().equals(phone_number_list[position].toString())){
						is_sel = true;
						break;
					}
				}
				holder.check_box.setChecked(is_sel);
				bitmapUtils.display(holder.img,R.drawable.bind_phone_incon);
				// isChecked is refreshed here as each row is drawn.
				isChecked[position] = is_sel;
			}

			// The listener is reattached on every bind so that a recycled row captures its current
			// position and holder.
			addClickListener(holder, position);
			return view;
		}

		private void addClickListener(final ViewHolder holder,final int position) {
			holder.check_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: numbers {A, B, C} with flags {true, false, true}. The count is 2,
					// connect_phone_list becomes {A, C} with each entry trimmed, and
					// ClEqSetAlarmPhones is called with 2.
					isChecked[position] = holder.check_box.isChecked();
					int count = 0;
					for(int i = 0; i< isChecked.length; ++i){
						if(isChecked[i]){
							++count;
						}
					}
					if(count != 0){
						connect_phone_list = new String[count];
						int idx = 0;
						for(int i=0; i<isChecked.length; ++i){
							if(isChecked[i]){
								connect_phone_list[idx++] = phone_number_list[i].trim();
							}
						}
						int ret = CLib.ClEqSetAlarmPhones(eq_handle, connect_phone_list, count);
						Log.CLib.i(String.format("关联电话号码：ret=%d, 个数=%d,设备handle = %d", ret, count, eq_handle));
					}else{
						// Unchecking the last box clears the local list and sends a null array
						// with count 0.
						connect_phone_list = null;
						CLib.ClEqSetAlarmPhones(eq_handle, connect_phone_list, 0);
					}
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, int position,
				final Scene scene) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
	}

	public class ViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.check_box)
		CheckBox check_box;
	}

	/**
	 * Opens SceneEditActivity for this device, passing the device handle and scene_action 1.
	 */
	public void AddToSceneEdit() {
		Intent intent = new Intent(this, SceneEditActivity.class);
		Bundle bund = new Bundle();
		bund.putInt("handle", handle);
		bund.putInt("scene_action", 1);
		intent.putExtras(bund);
		startActivity(intent);
	}
	@Override
	public void CallbackHandler(int event, int arg1, int arg2) {
		super.CallbackHandler(event, arg1, arg2);
		switch (event) {
		case 9:
			AlertToast.showAlert(SecurityLinkPhoneNum.this,
					getString(R.string.common_success));
			// success also refreshes the lists
		case 4:
			getConectPhoneList();
			getPhoneList();
			break;
		case 10:
		case 606:
			AlertToast.showAlert(SecurityLinkPhoneNum.this,
					getString(R.string.common_fail));
			getConectPhoneList();
			getPhoneList();
			break;
		case 605:
			AlertToast.showAlert(SecurityLinkPhoneNum.this,
					getString(R.string.common_success));
			break;
		}
	}
}
