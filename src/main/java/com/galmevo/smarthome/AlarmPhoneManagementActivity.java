/*
 * Shows a device's alarm phone numbers in a list, labels each with a matching phone-contact name,
 * and lets the user add or delete numbers through dialogs. On every start an asynchronous contacts
 * query rebuilds ContactsData. When that query completes, the device is looked up again and
 * initData turns its phone_list into the row maps in mData. Adds and deletes are only sent to
 * CLib, and the list is rebuilt later when CallbackHandler receives event 4. The adapter takes its
 * row count from phone_list but reads rows from mData, so every refresh assigns phone_list and
 * then calls initData.
 */
package com.galmevo.smarthome;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于显示报警电话管理
 *
 */
public class AlarmPhoneManagementActivity extends BaseActivity {


	private Bundle Extras;
	/**
	 * Device handle from the "handle" extra, 0 when absent; each refresh looks the device up again
	 * with it, and the delete button's login check uses it.
	 */
	private int slave_handle;
	private PhoneListAdapter adapter;
	@ViewInject(R.id.list)
	private ListView list_phone;
	private DevInfo dev;
	/**
	 * Index of the first visible row and that row's pixel offset, recorded on scroll and reapplied
	 * by initData so a rebuild keeps the scroll position.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * Last number array copied from the device; it sets the adapter's row count and is checked for
	 * duplicates before an add.
	 */
	private String[] phone_list;
	private AsyncQueryHandler asyncQuery;
	/**
	 * Maps a contact number, with spaces removed and a leading +86 stripped, to that contact's
	 * display name.
	 */
	private Map<String, Object> ContactsData = new HashMap<String, Object>();
	/**
	 * One map per row, with keys phone_num and text_contacts; text_contacts is "" when no contact
	 * matches.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	@ViewInject(R.id.RelativeLayout_page_list)
	RelativeLayout venv_bg;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(true);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
			// With no extras, slave_handle stays 0 and dev stays null until a later lookup finds
			// the device.
			dev = CLib.DevLookup(slave_handle);
		}
		initViews();
		// Created here because onStart, which always runs after onCreate, starts the query with
		// it.
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		
		// Runs on each start, so contact names are re-read after returning to the screen. Results
		// arrive in onQueryComplete, which also rebuilds the list.
		asyncQuery.startQuery(0, null, uri, projection, null, null,"sort_key COLLATE LOCALIZED asc");
	}

	private void initViews() {
		setTitle(getString(R.string.alarm_phone_management));
		venv_bg.setVisibility(View.GONE);// 将listview下面的空白背景隐藏
		adapter = new PhoneListAdapter();
		list_phone.setDivider(null);
		list_phone.setAdapter(adapter);

		list_phone.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动事件
				// 记录listview滚动状态
				if (scrollState == SCROLL_STATE_IDLE) {
					// 手指离开屏幕
					scrollPos = list_phone.getFirstVisiblePosition();
				}
				// The first child's top is negative when that row is partly scrolled off, and
				// setSelectionFromTop later reapplies that offset.
				if (mData != null) {
					View v = list_phone.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){

			}
		});

		addTitleButton(R.drawable.controls_com_add_button_selector,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add dialog opens only when checkLoginType returns true.
				if (DevInfo.checkLoginType(dev.handle,AlarmPhoneManagementActivity.this,getBaseContext())) {
					showAddPhone();
				}			
			}
		});
	}
	
	/**
	 * 初始化数据源，可在刷新时使用
	 * @param phone_num 电话号码
	 */
	private void initData(String[] phone_num) {
		if (mData != null) {
			mData.clear();
		} else {
			mData = new ArrayList<Map<String, Object>>();
		}
		if (phone_num != null) {
			for (int i = 0; i < phone_num.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phone_num", phone_num[i]);
				// Exact string match against the normalised contact numbers, e.g. a contact saved
				// as "+86 138 0000 0000" labels a device entry "13800000000".
				if (ContactsData != null && ContactsData.containsKey(phone_num[i])) {
					map.put("text_contacts", ContactsData.get(phone_num[i]));
				} else {
					map.put("text_contacts", "");
				}
				mData.add(map);
			}
		}
		// The adapter is notified before the saved position is restored, so the selection applies
		// to the new rows.
		adapter.notifyDataSetChanged();
		list_phone.setSelectionFromTop(scrollPos, scrollTop);
	}

	/**
	 * 添加报警电话
	 */
	private void showAddPhone() {
		View layout = getLayout(R.layout.input_alarm_phone);
		final EditText edt_phone = (EditText) ViewUtils.findViewById(this, layout,R.id.EditText_input_alarm_phone);
		new CustomDialog(this).setTitle(getString(R.string.add_alarm_phone))
		.setView(layout)
		.setPositiveButton(getString(R.string.common_ok),
		new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
				// The number is trimmed and checked in order: format, then a duplicate in
				// phone_list, then the request to CLib. No row is added here; the list changes
				// only when event 4 arrives, and event 10 reports a failed add.
				String phone = edt_phone.getText().toString().trim();
				// 检查输入电话号码是否表达式
				if ( MyUtils.isPhoneNumber(phone)) {
					// 需检查是否发是否相同的号码
					boolean containPhone = MyUtils.containPhoneNumber(phone, phone_list);
					if (containPhone) {
						AlertToast.showAlert(AlarmPhoneManagementActivity.this,getString(R.string.alarm_same_phone));
					} else {
						if (dev != null) {
							CLib.ClUserAddAlarmPhone(dev.handle, phone);
						}
					}
				} else {
					AlertToast.showAlert(AlarmPhoneManagementActivity.this,getString(R.string.err_input_phone_err));
				}
			}})
		.setNegativeButton(getString(R.string.common_cancle), null)
		.show();
	}

	/**
	 * 删除报警电话
	 */
	private void showDeletePhone(final String phone,String contacts) {
		// Every "X" in the message resource becomes the number, followed by the contact name in
		// parentheses when one exists, e.g. "13800000000(Home)".
		String message = getString(R.string.info_delete_alarm_phone).replace("X",phone
						+ ((contacts.length()> 0) ? ("(" + contacts + ")") : "")); 
		new CustomDialog(this).setTitle(getString(R.string.slave_input_name))
		.setMessage(message)
		.setPositiveButton(getString(R.string.common_ok),
		new CustomDialogInterface.OnClickListener() {
			   @Override
			   public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
			   if (dev != null) {
			// The row stays until event 4 reports the changed list.
			CLib.ClUserDelAlarmPhone(dev.handle, phone);
			}
			dialog.dismiss();
		}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	@Override
	public void CallbackHandler(int event_id, int obj_handle, int err_code) {
		super.CallbackHandler(event_id, obj_handle, err_code);
		switch (event_id) {
		case 4:
			// 报警电话列表变化
			dev = CLib.DevLookup(slave_handle);
			if (dev != null) {
				phone_list = dev.phone_list;
				initData(phone_list);
			}
			break;
		case 10:
			// 添加报警电话失败
			if (err_code == 40) {
				AlertToast.showAlert(this,getString(R.string.err_alarm_phone_exceed));
			} else {
				AlertToast.showAlert(this,getString(R.string.common_fail));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 实现列表的适配器
	 */
	private class PhoneListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts from phone_list while getView reads mData, so both arrays must describe the
			// same rows.
			return phone_list == null ? 0 : phone_list.length;
		}

		@Override
		public Object getItem(int position) {
			return phone_list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayout(R.layout.liststyle_main);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView,AlarmPhoneManagementActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row views are recycled, so each call resets the icon, texts, visibility and delete
			// listener for this position.
			bitmapUtils.display(holder.image, R.drawable.bind_phone_greem);
			Map<String, Object> map = mData.get(position);
			holder.title.setText((String) map.get("phone_num"));// 显示的标题
			String contacts = (String) map.get("text_contacts");
			if (contacts.length() > 0) {
				holder.desp.setText((String) map.get("text_contacts"));
				holder.desp.setVisibility(View.VISIBLE);
			} else {
				holder.desp.setText((String) map.get(""));
				holder.desp.setVisibility(View.GONE);
			}
			holder.img_delete.setVisibility(View.VISIBLE);
			holder.img_delete.setClickable(true);
			bitmapUtils.display(holder.img_delete, R.drawable.com_navigation_del);
			addClickListener(holder);
			return convertView;
		}

		private void addClickListener(final ViewHolder holder) {
			// The listener captures the number and contact name just written to this row, so a
			// recycled view deletes the number it currently shows.
			final String phone = holder.title.getText().toString().trim();
			final String contacts = holder.desp.getText().toString().trim();
			holder.img_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This check uses slave_handle, while the add button passes dev.handle.
					if (DevInfo.checkLoginType(slave_handle,AlarmPhoneManagementActivity.this,getBaseContext())) {
						showDeletePhone(phone, contacts);
					}
				}
			});
		}
	}

	/**
	 * Fields are bound by ViewUtils.inject from the liststyle_main layout when a new row view is
	 * inflated.
	 */
	public class ViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView desp;
		@ViewInject(R.id.img_item_choose)
		ImageView img_delete;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}

	@SuppressLint("HandlerLeak")
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * 数据库查询完成响应函数 (异步功能的主要实现函数)
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The map is cleared and refilled on every query, so contacts removed from the phone
			// drop out.
			if (ContactsData != null) {
				ContactsData.clear();
			} else {
				ContactsData = new HashMap<String, Object>();
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// 读取数据库中的所有联系人的信息并显示
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					// Spaces are removed and a leading +86 is cut, e.g. "+86 138 0000 0000"
					// becomes "13800000000". A later contact with the same number overwrites the
					// earlier name.
					String number = cursor.getString(2).replaceAll(" ", "");
					if (number.startsWith("+86")) {
						ContactsData.put(number.substring(3), name);
					} else {
						ContactsData.put(number, name);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// The device list is rebuilt even when the cursor is null or empty, so numbers still
			// appear without contact names.
			dev = CLib.DevLookup(slave_handle);
			if (dev != null) {
				phone_list = dev.phone_list;
				initData(phone_list);
			}
		}
	}
}
