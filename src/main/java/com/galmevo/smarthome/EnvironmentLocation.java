/*
 * Lets the user pick the city for an environment monitor from a province and city list fetched
 * from CLib, shown in an expandable list with one group per province and one child per city.
 * initData loads the list, reads the monitor's current city into local_city and expands the
 * province that contains it. The inner ExpandAdapter reads the activity's province array and
 * local_city directly, so changing either and then calling notifyDataSetChanged redraws the list.
 * Tapping a city sends it to CLib with ClEnvSetCity. Callback events 30 and 31 show a success
 * toast and reload the list, and event 32 shows a failure toast.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.EnvMonitorInfo;
import com.ixnezo.clib.EnvProvinceInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

public class EnvironmentLocation extends BaseActivity {
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private RelativeLayout envinfo;
	@ViewInject(R.id.ExpandableListView_page_equipment_list)
	private ExpandableListView exList_Eqlist;
	/**
	 * One entry per group, replaced on every initData call; the cityArray of each entry supplies
	 * that group's children.
	 */
	private EnvProvinceInfo[] province;
	private EnvMonitorInfo env_info;
	/**
	 * Monitor handle from the "handle" extra, used for the info lookup, the login check and
	 * ClEnvSetCity.
	 */
	private int user_handle;

	/**
	 * City currently chosen; the child whose name equals it gets the env_local icon. A tap changes
	 * it at once, before any callback arrives.
	 */
	String local_city;
	/**
	 * Index of the province that initData expands; the value is kept between calls.
	 */
	int groupPos;
	private ExpandAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_equipment_list);
		setTitleVisibility(true);
		setTitle(getString(R.string.env_location));
		user_handle = getIntent().getIntExtra("handle", 0);
		exList_Eqlist.setDivider(null);
		adapter = new ExpandAdapter(this);
		// The envinfo layout is hidden for the whole life of this page; nothing here shows it
		// again.
		envinfo.setVisibility(View.GONE);
		// The adapter has to exist before initData, because the empty-list path notifies it.
		initData();
	}

	private void initData() {
		province = CLib.ClEnvGetCityList();
		// With no list there is nothing to show; an adapter already attached reports no groups.
		if (province == null || province.length == 0) {
			adapter.notifyDataSetChanged();
			return;
		}
		// The current city is read only when a list exists, and a null info leaves local_city at
		// its previous value.
		env_info = CLib.ClEnvMonitorGetInfo(user_handle);
		if (env_info != null) {
			local_city = env_info.city;
		}
		// The adapter is attached only once a non-empty list has arrived, and again on each later
		// reload.
		exList_Eqlist.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		int prov_len = province.length;
		// break leaves only the inner loop, so the scan goes on through later provinces and the
		// last province that lists the city wins; if groups 2 and 5 both list it, group 5 is
		// expanded.
		for (int i = 0; i < prov_len; i++) {
			int city_len = province[i].cityArray.length;
			for (int j = 0; j < city_len; j++) {
				if (local_city != null && local_city.equals(province[i].cityArray[j])) {
					groupPos = i;
					break;
				}
			}
		}
		// With no match groupPos keeps its value from the previous call, or 0 on the first call,
		// and that group is expanded.
		exList_Eqlist.expandGroup(groupPos);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		switch (event) {
		// Events 30 and 31 are handled the same way: a success toast, then a full reload of the
		// list and the current city.
		case 30:
			AlertToast.showAlert(this, getString(R.string.common_success));
			initData();
			break;
		case 31:
			AlertToast.showAlert(this, getString(R.string.common_success));
			initData();
			break;
		case 32:
			// Event 32 only shows a failure toast, and local_city keeps the city that was tapped.
			AlertToast.showAlert(this, getString(R.string.common_fail));
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the views injected from liststyle_main and is stored as the row's tag, so a recycled
	 * row skips inflation and injection.
	 */
	private class ChildViewHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView desp;
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.img_item_choose)
		ImageView right_img;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}

	/**
	 * Gives province header rows from liststyle_exlist_group the same tag-based reuse.
	 */
	private class GroupViewHolder {
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
	}

	/**
	 * Reads the activity's province array directly; with no array it reports no groups.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		private Context mContext;

		public ExpandAdapter(Context ctx) {
			this.mContext = ctx;
		}

		@Override
		public int getGroupCount() {
			return province == null ? 0 : province.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return province[groupPosition].cityArray.length;
		}

		@Override
		public EnvProvinceInfo getGroup(int groupPosition) {
			return province[groupPosition];
		}

		@Override
		public String[] getChild(int groupPosition, int childPosition) {
			// Returns the group's whole city array; childPosition is not used.
			return province[groupPosition].cityArray;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder = new GroupViewHolder();
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			EnvProvinceInfo province_item = province[groupPosition];
			holder.title.setText(province_item.provinceName);
			// The arrow image follows the expanded state: a down arrow when open, a right arrow
			// when closed.
			if (isExpanded) {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_down_arrow);
			} else {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_right_arrow);
			}

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder = null;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			String city_name = province[groupPosition].cityArray[childPosition];
			// The shown name is trimmed, but the comparison below uses the untrimmed name.
			holder.title.setText(city_name.trim());
			if (city_name.equals(local_city)) {
				holder.image.setImageResource(R.drawable.env_local);
			} else {
				holder.image.setImageResource(R.drawable.com_location_place);
			}
			// Listeners are attached again on every bind, so a recycled row acts on its current
			// position.
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}

		private void addChildListener(final ChildViewHolder holder, final int groupPosition, final int childPosition) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap does nothing when checkLoginType returns false.
					if (!DevInfo.checkLoginType(user_handle, EnvironmentLocation.this, getBaseContext())) {
						return;
					}
					String city = province[groupPosition].cityArray[childPosition];
					// local_city is changed before the empty check, so an empty name still clears
					// the highlighted city, without a redraw.
					local_city = city;
					if ((city == null) || (city.equals(""))) {
						return;
					} else {
						// The return value is only logged; the toasts the user sees come only from
						// CallbackHandler.
						int ret = CLib.ClEnvSetCity(user_handle, city);
						Log.CLib.i(String.format("设置城市, 结果=%d, user_handle=%d", ret, user_handle));
						// Redraws at once so the env_local icon moves to the tapped city.
						adapter.notifyDataSetChanged();
					}
				}
			});

			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
