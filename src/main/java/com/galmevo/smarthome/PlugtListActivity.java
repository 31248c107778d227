/*
 * Lists the slaves of the device given by the "handle" extra, grouped by area in an expandable
 * list. showAllEquipment runs on every onStart and on callback event 4. It looks the device up
 * again, rebuilds groupData and childData (one slave list per area, at the same index) and expands
 * every group. Tapping a slave shows a toast with its handle and opens VideoTimerListActivity for
 * it.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.List;

public class PlugtListActivity extends BaseActivity {

	private Bundle Extras;
	private int handle = 0;

	@ViewInject(R.id.ExpandableListView_page_plug_list)
	private ExpandableListView exList_Eqlist;
	private ExpandAdapter adapter;
	private DevInfo dev;

	/**
	 * groupData and childData are parallel: childData.get(n) holds the slaves of the area at
	 * groupData.get(n).
	 */
	private List<Area> groupData = new ArrayList<Area>();
	private List<List<Slave>> childData = new ArrayList<List<Slave>>();
	/**
	 * Collects the handle of every slave matched to an area. A slave listed in two areas is added
	 * twice.
	 */
	private List<Integer> addedItem = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_plug_list);
		Extras = getIntent().getExtras();
		// Without extras, handle stays 0 and dev stays null until showAllEquipment looks it up
		// again.
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			dev = CLib.DevLookup(handle);
		}
		initView();
		setTitleVisibility(false);

	}

	@Override
	protected void onStart() {
		super.onStart();
		showAllEquipment();
	};

	private void initView() {
		exList_Eqlist.setDivider(null);
		adapter = new ExpandAdapter(this);
		exList_Eqlist.setAdapter(adapter);
	}

	/**
	 * 初始化分组
	 */
	private void initGroup(Area[] areas) {
		// All three lists are cleared first, so a null or empty areas array leaves no groups at
		// all.
		groupData.clear();
		childData.clear();
		addedItem.clear();
		if (areas != null && areas.length > 0) {

			for (int i = 0; i < areas.length; i++) {
				Area area = areas[i];
				groupData.add(area);
				initChild(area);
			}
		}
	}

	private void initChild(Area area) {

		List<Slave> child = new ArrayList<Slave>();
		// Slaves occupy dev.objs from idx_slave up to idx_slave + num_slave. For example,
		// idx_slave 2 and num_slave 3 scan indexes 2, 3 and 4.
		int sum_equipment = dev.num_slave + dev.idx_slave;
		int idx_equipment = dev.idx_slave;
		for (int i = idx_equipment; i < sum_equipment; i++) {
			Slave eq = (Slave) dev.objs[i];
			// Children keep the order of dev.objs, not the order of area.items. Only the first
			// item_count entries of items are compared.
			for (int j = 0; j < area.item_count; j++) {
				int eq_handle = area.items[j];
				if (eq_handle == eq.handle) {
					addedItem.add(eq_handle);
					child.add(eq);
				}
			}
		}
		childData.add(child);
	}

	private void showAllEquipment() {
		// The device is looked up afresh each time; when it is missing, the previous groups stay
		// on screen.
		dev = CLib.DevLookup(handle);
		if (dev == null)
			return;
		Area[] areas = dev.areas;
		initGroup(areas);
		adapter.notifyDataSetChanged();
		// Expansion runs after notifyDataSetChanged, so getGroupCount already reflects the rebuilt
		// lists.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			exList_Eqlist.expandGroup(i);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 4:
			showAllEquipment();
			break;
		default:
			break;
		}

	}

	public class ExpandAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater = null;
		private Context mContext;

		public ExpandAdapter(Context ctx) {
			mContext = ctx;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		@Override
		public Area getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		@Override
		public Slave getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions and change whenever the lists are rebuilt.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = mInflater.inflate(
						R.layout.liststyle_exlist_group, null);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			Area area = groupData.get(groupPosition);
			holder.title.setText(area.area_name);
			// The arrow drawable follows the group's expanded state on every redraw.
			if (isExpanded)
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_down_arrow);
			else
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_right_arrow);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_main, null);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			Slave eq = childData.get(groupPosition).get(childPosition);
			holder.title.setText(eq.name);
			// The listener is rebound on every call so a recycled row opens the slave now at its
			// position.
			addChildListener(holder, groupPosition, childPosition);

			return convertView;
		}

		private void addChildListener(ChildViewHolder holder,
				final int groupPosition, final int childPosition) {

			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The slave is read from childData at click time, using the positions captured
					// when the row was bound.
					Slave eq = childData.get(groupPosition).get(childPosition);
					AlertToast.showAlert(PlugtListActivity.this,eq.handle+"~~~");
					Intent Intent1 = new Intent(PlugtListActivity.this,
							VideoTimerListActivity.class);
					// The slave's handle is passed under the "handle" key.
					Intent1.putExtra("handle", eq.handle);
					startActivity(Intent1);
				}
			});

		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class GroupViewHolder {
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
	}

	private class ChildViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView desp;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
	}

}
