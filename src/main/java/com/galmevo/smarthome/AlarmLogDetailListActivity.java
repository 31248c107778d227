/*
 * Shows one device's alarm logs in an expandable list, with one group per piece of equipment and
 * one child row per log. onCreate reads the device handle and an optional alarm id from the intent
 * extras. onStart rebuilds the list through showAllLogs and then updates read state in
 * SQLiteUtils. showAllLogs saves which groups are collapsed, calls initData to regroup the fetched
 * logs into the parallel lists groupData and childData, and then restores expansion. ExpandAdapter
 * reads those lists directly, and a long press on a row can delete that log and reload.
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
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmLogDetailListActivity extends BaseActivity {
	@ViewInject(R.id.RelativeLayout_page_camera_list)
	private RelativeLayout	  rel_banner_bg;
	@ViewInject(R.id.RelativeLayout_page_camera_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_camera_list_no_content)
	private TextView text_no_content;
	@ViewInject(R.id.ExpandableListView_page_camera_list)
	private ExpandableListView exList_Cameralist;
	private Bundle Extras;
	private int alarm_id;
	private List<AlarmMsg> logs_data = new ArrayList<AlarmMsg>();
	private ExpandAdapter adapter;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
	/**
	 * Holds the uuids of logs reported unread by the last initData, and isLogRead consults it.
	 */
	private List <Integer> unread_uuid = new ArrayList<Integer>();
	private int handle;
	/**
	 * Kept in step with childData: index i of childData holds the logs for the equipment at index
	 * i here.
	 */
	private List <Equipment> groupData = new ArrayList<Equipment>();
	private List <List<AlarmMsg>> childData = new ArrayList<List<AlarmMsg>>();
	/**
	 * Scratch list that showAllLogs refills on every call. It carries collapsed groups across a
	 * rebuild.
	 */
	private List <Equipment> neededCollapseGroup = new ArrayList<Equipment>();
	private DevInfo dev;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_camera_list);
		setTitleVisibility(true);
		Extras=getIntent().getExtras();
		if (Extras!=null) {
			// Both values default to 0 when the extra is absent, and an alarm id of 0 means "no
			// specific alarm" in onStart.
			handle = Extras.getInt("handle", 0);
			alarm_id = Extras.getInt("alarm_id", 0);
			dev = CLib.DevLookup(handle);
		}
		initViews();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		showAllLogs();
		if (dev != null) {
			if (alarm_id > 0) {
				// The counter drops by the number set_log_read returns, not by one.
				dev.unreadLogs -= SQLiteUtils.set_log_read(this, dev.sn, alarm_id);
			} else {
				// Without a specific alarm id, every log of the device is marked read and the
				// counter is reset to zero.
				SQLiteUtils.set_all_log_read(this, dev.sn);
				dev.unreadLogs = 0;
			}
		}
	}
	private void initViews() {
		setTitle(getString(R.string.alarm_log));
		rel_banner_bg.setVisibility(View.GONE);
		adapter = new ExpandAdapter(this);
		exList_Cameralist.setAdapter(adapter);
	}
	
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			exList_Cameralist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		} else {
			exList_Cameralist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	
	private void showAllLogs() {
		showLayoutNoContent(false, "");
		neededCollapseGroup.clear();
		int i, j;
		// remember which groups the user collapsed so the state survives a reload
		for (i = 0; i < adapter.getGroupCount(); i ++) {
			// Indexes here still refer to groupData from before the reload, which is why this runs
			// before initData.
			if (!exList_Cameralist.isGroupExpanded(i)) {
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		// The device is looked up again on each reload rather than reusing the one found in
		// onCreate.
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			// When offline, the method returns before initData, so the old groups stay in the
			// adapter behind the offline message.
			if (!dev.is_online) {
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				return;
			}

			initData();
			for (i = 0; i < adapter.getGroupCount(); i ++) {
				boolean neededCollapse = false;

				for (j = 0; j < neededCollapseGroup.size(); j ++) {
					// Any group not in the saved list, including a group that is new in this
					// reload, ends up expanded.
					if (neededCollapseGroup.get(j).equals(groupData.get(i))) {
						neededCollapse = true;
						break;
					}
				}
				
				if (neededCollapse) {
					exList_Cameralist.collapseGroup(i);
				} else {
					exList_Cameralist.expandGroup(i);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
		
		// If the device lookup fails, nothing is rebuilt, and this message appears only when no
		// groups exist yet.
		if (childData == null || childData.size() <= 0) {
			showLayoutNoContent(true, getString(R.string.info_no_alarm_log));
		}
	}
	
	/**
	 * Matches on local_id and dev_type rather than object identity, because initData can build a
	 * fresh Equipment for the same group. Returns the group index, or -1 when no group matches.
	 */
	private int PositionInGroup(Equipment eq) {
		int i;

		for (i = 0; i < groupData.size(); i ++) {
			Equipment group = groupData.get(i);
			
			if (group.local_id == eq.local_id && group.dev_type == eq.dev_type) {
				return i;
			}
		}

		return -1;
	}
	
	private void initData() {
		int i;
		
		// Child lists are emptied but groups are kept, so existing groups keep their positions.
		// For example, with groups A and B and fresh logs only for B, A ends up empty, is removed
		// below, and B moves to index 0.
		for (i = 0; i < childData.size(); i ++) {
			childData.get(i).clear();
		}
		
		unread_uuid.clear();
		
		logs_data = CLib.getAlarmLogsByHandle(this,handle);
		if (logs_data == null)
			logs_data = new ArrayList<AlarmMsg>();

		for (i = 0; i < logs_data.size(); i ++) {
			AlarmMsg msg = logs_data.get(i);

			Equipment eq = CLib.EquipmentLookupByLocalID(handle, msg.alarm_id);
			// When no equipment is found, or its type differs from the log's, a placeholder is
			// built from the log's own fields so the log still gets a group.
			if (eq == null || eq.dev_type != msg.alarm_type) {
				eq = new Equipment();
				eq.name = msg.alarm_name;
				eq.dev_type = msg.alarm_type;
				eq.local_id = msg.alarm_id;
			}

			int ret = PositionInGroup(eq);
			if (msg.is_read == false) {
				unread_uuid.add(msg.alarm_uuid);
			}
			
			// A group seen for the first time is appended after all existing groups.
			if (ret < 0) {
				groupData.add(eq);
				List<AlarmMsg> child = new ArrayList<AlarmMsg>();
				child.add(msg);
				childData.add(child);
			} else {
				List<AlarmMsg> child = childData.get(ret);
				child.add(msg);
			}
		}
			
		// drop groups that no longer have any logs
		for (i = 0; i < childData.size(); i ++) {
			if (childData.get(i).size() <= 0) {
				childData.remove(i);
				groupData.remove(i);
				// Stepping back keeps the loop on the element that shifted into slot i after the
				// removal.
				i--;
			}
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
	}
	
	/**
	 * Returns false only when the uuid is in unread_uuid, so any log not listed is treated as
	 * read.
	 */
	private boolean isLogRead(int uuid) {
		int i;

		for (i = 0; i < unread_uuid.size(); i ++) {
			if (unread_uuid.get(i) == uuid) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts and items come straight from groupData and childData, so the list changes on screen
	 * only after notifyDataSetChanged.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		 private Context mContext;
		 
		 public ExpandAdapter(Context ctx)
		 { 
			 mContext = ctx;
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
		public Equipment getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}
		
		@Override
		public AlarmMsg getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are plain positions and hasStableIds is false, because groups can be removed or
		 * shift between reloads.
		 */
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
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			
			// Reuses the recycled row and its holder when one is supplied. Views are inflated and
			// injected only for new rows.
			if (convertView == null)
			{
				holder = new GroupViewHolder();
				convertView=getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder,convertView,mContext);
				convertView.setTag(holder);
			}
			else{
				holder= (GroupViewHolder) convertView.getTag();
			}
			
			Equipment eq = groupData.get(groupPosition);
			
			holder.title.setText(eq.name);
			
			// The down arrow marks an expanded group and the right arrow a collapsed one.
			if (isExpanded == true) {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_down_arrow);
			} else {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_right_arrow);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;

			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_safe_push);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else{
				holder = (ChildViewHolder) convertView.getTag();
			}
			
			AlarmMsg msg = childData.get(groupPosition).get(childPosition);

			bitmapUtils.display(holder.image, Equipment.getEqImg(msg.alarm_type));
			holder.name.setText(msg.alarm_name);
			holder.sms.setText(msg.alarm_msg);
			// alarm_time is in seconds. It is cast to long before multiplying by 1000, because a
			// value such as 1,700,000,000 times 1000 would overflow int.
			holder.start.setText(sdf.format(new Date((long) msg.alarm_time * 1000)));
			// Negative durations are clamped to 0, and the clamped value is written back into the
			// message object.
			if (msg.alarm_duration < 0) {
				msg.alarm_duration = 0;
			}
			// A duration of exactly 1 is spelled out with the seconds label, while every other
			// value goes through TimeUtils.durationFormatSecond.
			if (msg.alarm_duration == 1) {
				holder.last.setText(getString(R.string.timer_desp_last) + "1" + getString(R.string.timeformat_second));
			} else {
				holder.last.setText(getString(R.string.timer_desp_last) + TimeUtils.durationFormatSecond(AlarmLogDetailListActivity.this, msg.alarm_duration));
			}

			// Read logs use main_color and unread logs use alarm_font on all four text fields.
			if (isLogRead(msg.alarm_uuid)) {
				colorUtils.SetTextColor(holder.name, R.color.main_color);
				colorUtils.SetTextColor(holder.sms, R.color.main_color);
				colorUtils.SetTextColor(holder.start, R.color.main_color);
				colorUtils.SetTextColor(holder.last, R.color.main_color);
			} else {
				colorUtils.SetTextColor(holder.name, R.color.alarm_font);
				colorUtils.SetTextColor(holder.sms, R.color.alarm_font);
				colorUtils.SetTextColor(holder.start, R.color.alarm_font);
				colorUtils.SetTextColor(holder.last, R.color.alarm_font);
			}
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}
		
		/**
		 * The positions are captured when the row is bound, and rebinding a recycled row replaces
		 * the listener.
		 */
		private void addChildListener(ChildViewHolder holder, final int groupPosition, final int childPosition) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The delete menu appears only when DevInfo.checkLoginType accepts the current
					// login for this handle.
					if (DevInfo.checkLoginType(handle, AlarmLogDetailListActivity.this, getBaseContext())) {
						final AlarmMsg msg = childData.get(groupPosition).get(childPosition);
						new CustomDialog(AlarmLogDetailListActivity.this)
						.setTitle(msg.alarm_name)
						.setCancelable(true)
						.setItems(
								new String[]{getString(R.string.delete_alarm_log)},
								new CustomDialogInterface.OnClickListener() {
									@Override
									public void onClick(CustomDialogInterface dialog, int which,
											CharSequence item) {
										// The chosen item is matched by its text against the
										// delete label, which is the only item offered.
										if (item.equals(getString(R.string.delete_alarm_log))) {
											if (dev != null) {
												// Deletes by uuid and then rebuilds through
												// showAllLogs, which refetches the logs and regroups
												// them.
												SQLiteUtils.delete_log(AlarmLogDetailListActivity.this, dev.sn, msg.alarm_uuid);
												showAllLogs();
											}
										} 
									}
								}).show();
					}
					// Returns false, so the long click is reported as not consumed.
					return false;
				}
			});
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			
			return true;
		}
	}
	
	 /**
	  * Holders cache the injected views of one row each, stored in the row's tag.
	  */
	 private class GroupViewHolder
	 {
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		private View bar;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		 private ImageView image_right_arrow;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		 private TextView title;
	 }
	 private class ChildViewHolder {
		@ViewInject(R.id.RelativeLayout_safepush)
		private View bar;
		@ViewInject(R.id.img_safepush)
		private ImageView image;
		@ViewInject(R.id.text_safepush_name)
		private TextView name;
		@ViewInject(R.id.text_safepush_sms)
		private TextView sms;
		@ViewInject(R.id.text_safepush_start)
		private TextView start;
		@ViewInject(R.id.text_safepush_last)
		private TextView last;
	 }
}
