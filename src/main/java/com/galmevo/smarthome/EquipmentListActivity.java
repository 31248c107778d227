/*
 * Shows one device's equipment in an expandable list, grouped by area or by type depending on a
 * saved setting, with an unread-alarm banner, an add button and a long-press menu for each item.
 * The device is found again through the integer handle from the intent, and showAllEquipment
 * rebuilds the parallel lists groupData and childData from it, which the inner adapter then reads
 * directly. onStart and the library events sent to CallbackHandler trigger these rebuilds, so the
 * lists are only as current as the last event. A long press builds its menu in getItems, which
 * also loads slave_linkdevs, and changeLink later reads that list.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EquipmentListActivity extends BaseActivity {
	/**
	 * Taken from the "handle" extra, 0 when absent; every library lookup and request in this
	 * screen passes it.
	 */
	private int handle=0;
	private DevInfo dev;
	/**
	 * groupData and childData are parallel: the group named at index i shows the items in
	 * childData.get(i), so every rebuild must keep both lists the same length and order.
	 */
	private List<String> groupData=new ArrayList<String>();
	private List<List<Equipment>> childData=new ArrayList<List<Equipment>>();
	/**
	 * Each rebuild clears it, and only initChildByArea adds to it.
	 */
	private List<Integer> addedItem=new ArrayList<Integer>();
	private Bundle Extras;
	private ExpandAdapter adapter;
	@ViewInject(R.id.ExpandableListView_page_equipment_list)
	private ExpandableListView exList_Eqlist;
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private RelativeLayout layout_title_bg;
	/**
	 * When true the base title bar is shown and the banner layout is hidden; when false it is the
	 * other way round.
	 */
	private boolean ShowTitle =true;
	/**
	 * Filled by getItems during a long press and read afterwards by changeLink.
	 */
	private ArrayList<Slave> slave_linkdevs=new ArrayList<Slave>();
	private int current_index = 0;
	private SimpleDateFormat sdf;
	@ViewInject(R.id.TextView_page_equipment_list_alert_text)
	private TextView text_alarm_msg;
	@ViewInject(R.id.TextView_page_equipment_list_alert_time)
	private TextView text_alarm_time;
	@ViewInject(R.id.TextView_page_equipment_list_alarm_num)
	private TextView text_alarm_num;
	@ViewInject(R.id.ImageView_page_equipment_list_alert)
	private ImageView image_alarm_icon;
	@ViewInject(R.id.RelativeLayout_page_equipment_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_equipment_list_no_content)
	private TextView text_no_content;
	private AlarmMsg[] log_list;
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private RelativeLayout rel_banner_bg ;
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	
	/**
	 * Holds group names rather than indexes, because a rebuild can move a group to another
	 * position.
	 */
	private List<String> neededCollapseGroup =new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdf= new SimpleDateFormat("yyyy-M-d H:mm:ss");
		setContentView(R.layout.page_equipment_list);
		Extras = getIntent().getExtras();
		if(Extras !=null){
			handle =Extras.getInt("handle",0);
			// May stay null if the lookup fails; the later steps that use it check for that.
			dev = CLib.DevLookup(handle);
			ShowTitle = Extras.getBoolean("ShowTitle",true);
		}
		setTitleVisibility(ShowTitle);
		setTitle(getString(R.string.tab_equipment));
		initView();
		// layout_title_bg and rel_banner_bg bind the same layout id, so this toggles the
		// environment banner area too.
		if(ShowTitle){
			layout_title_bg.setVisibility(View.GONE);
		}else{
			layout_title_bg.setVisibility(View.VISIBLE);
		}
		// The add button is added only if the device allows adding equipment when the screen is
		// created; the click handler checks again.
		if(dev !=null&&DevInfo.DevAllowAddEq(dev)){
			setAddButton();
		}

	}
	
	private void setAddButton(){
		addTitleButton(R.drawable.controls_com_add_button_selector,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looked up again at click time, because the online state and the
						// equipment count may have changed since onCreate.
						dev = CLib.DevLookup(handle);
						if (dev != null) {
							if (!dev.is_online) {
								AlertToast.showAlert(EquipmentListActivity.this,
										getString(R.string.sys_dev_offline));
								return;
							}
							if (DevInfo.checkLoginType(handle,
									EquipmentListActivity.this, getBaseContext())) {
								if (!DevInfo.DevAllowAddEq(dev)) {
									AlertToast.showAlert(EquipmentListActivity.this,
											getString(R.string.equip_no_support_add));
									return;
								} else if (ConfigUtils.getCLibInfo() != null
										&& ConfigUtils.getCLibInfo().limit != null
										&& dev.num_equipment >= ConfigUtils
												.getCLibInfo().limit.max_equipment) {
									AlertToast.showAlert(EquipmentListActivity.this,
											getString(R.string.equip_over_max));
									return;
								}
								Intent it = new Intent(EquipmentListActivity.this,EquipSupportListActivity.class); 
								it.putExtra("slave_has_ir", true);
								it.putExtra("handle", handle);
								startActivity(it);
							}
						}
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		dev = CLib.DevLookup(handle);
		// showAllEquipment below draws whatever dev holds right now; CallbackHandler event 4 draws
		// the list again later.
		CLib.ClUserScanDbRfEquipment(handle);
		showAllEquipment();
		showAlarmMsg();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The environment banner needs a device, so it is skipped when the lookup failed.
		if(dev!=null)
			initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
	}
	
	private void initView(){
		//取消分割线
		exList_Eqlist.setDivider(null);
		adapter=new ExpandAdapter(this);
		exList_Eqlist.setAdapter(adapter);
	}
	
	/**
	 * A null title keeps the text shown last time, while an empty string replaces it.
	 */
	private void showLayoutNoContent(boolean isShow,String title){
		if(isShow){
			exList_Eqlist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if(title!=null)
				text_no_content.setText(title);
			
		}else{
			exList_Eqlist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Collects the equipment whose handle appears in area.items, in the device's equipment order;
	 * an item listed twice in area.items is added twice. It appends to childData only and adds no
	 * group name, so the caller must add the matching name to keep the two lists parallel.
	 */
	private int initChildByArea(Area area){
		List<Equipment> child=new ArrayList<Equipment>();
		int num_equipment = dev.num_equipment;
		int i,j;
		for (i = 0; i < num_equipment; i++) {
			// Equipment sits in dev.objs as num_equipment consecutive entries starting at
			// idx_equipment.
			Equipment eq = (Equipment) dev.objs[dev.idx_equipment + i];
			for(j=0;j<area.item_count;j++){
				int eq_handle = area.items[j];
				
				if(eq_handle == eq.handle){
					addedItem.add(eq_handle);
					child.add(eq);
				}
			}
		}
		if(child.size()>0){
			childData.add(child);
		}
		return child.size();
	}
	
	@OnClick(R.id.RelativeLayout_page_equipment_list_alert)
	public void onClickAlarm(View v){
		Intent it = new Intent();
		it.setClass(this, AlarmLogDetailListActivity.class);
		it.putExtra("handle", handle);
		startActivity(it);
	}

	
	/**
	 * Everything is hidden first, so a count that drops to zero removes the banner. Only the icon
	 * and the count come back, capped as text: 150 unread shows "99+", 7 shows "7".
	 */
	private void showAlarmMsg() {
		image_alarm_icon.setVisibility(View.GONE);
		text_alarm_num.setVisibility(View.GONE);
		text_alarm_msg.setVisibility(View.GONE);
		text_alarm_time.setVisibility(View.GONE);
		if(dev!=null&&dev.unreadLogs>0){
			image_alarm_icon.setVisibility(View.VISIBLE);
			text_alarm_num.setVisibility(View.VISIBLE);
			text_alarm_num.setText(dev.unreadLogs>99?"99+":dev.unreadLogs+"");
		}
	}
	
	
	/**
	 * Each category takes two type codes, for example 50 or 104 map to TV, and alarms cover 1–7,
	 * 21–27 and 120. Any other code becomes unknown. The returned text must match the names set in
	 * initGroupDataByType, because grouping compares by string.
	 */
	private String getTypeName(Equipment eq){
		String  name ;
		if (eq.dev_type == 50||
				eq.dev_type == 104) {
			name = getString(R.string.equipment_type_tv);
		} else if(eq.dev_type == 51||
				eq.dev_type == 105){
			name = getString(R.string.equipment_type_tvbox);
		}else if(eq.dev_type == 52||
				eq.dev_type == 106){
			name = getString(R.string.equipment_type_aircondition);
		}else if(eq.dev_type == 53||
				eq.dev_type == 107){
			name = getString(R.string.equipment_type_ir_other);
		}else if(eq.dev_type == 102||
				eq.dev_type == 150){
			name = getString(R.string.equipment_type_lamp);
		}else if(eq.dev_type == 101||
				eq.dev_type == 151){
			name = getString(R.string.equipment_type_plug);
		}else if(eq.dev_type == 100||
				eq.dev_type == 152){
			name = getString(R.string.equipment_type_curtain);
		}else if(eq.dev_type == 103){
			name = getString(R.string.equipment_type_rf_other);
		}else if((eq.dev_type>=1&&eq.dev_type<=7)||
				(eq.dev_type>=21&&eq.dev_type<=27)||
				eq.dev_type == 120){
			name = getString(R.string.equipment_type_alarm);
		}else if(eq.dev_type ==121){
			name = getString(R.string.equipment_type_scene_controller);
		}else{
			name = getString(R.string.equipment_type_unknow);
		}
		return name;
	}
	
	/**
	 * Exact string match that returns the first matching index, or -1 if none matches.
	 */
	private int PositionInGroup(String name){
		int index = -1;
		for(int i=0;i<groupData.size();i++){
			String group =groupData.get(i);
			if(group.equals(name)){
				index =i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Groups by area name, so two areas that share a name merge into one group. An area lookup
	 * that returns null puts the item in "other". A newly seen named area goes to the front and
	 * "other" goes to the end: areas A, then B, then none give [B, A, other].
	 */
	private void initDataByArea(){
		groupData.clear();
		childData.clear();
		addedItem.clear();
		
		List<Equipment> child = new ArrayList<Equipment>();
		for(int i=0;i<dev.num_equipment;i++){
			Equipment eq =(Equipment) dev.objs[dev.idx_equipment + i];
			Area area = CLib.getAreaByHandle(dev.handle, eq.area_handle);
			if(area == null){
				area = new Area();
				area.area_name = getString(R.string.area_other);
			}
			int ret = PositionInGroup(area.area_name);
			if(ret <0){
				child = new ArrayList<Equipment>();
				child.add(eq);
				if(getString(R.string.area_other).equals(area.area_name)){
					groupData.add(area.area_name);
					childData.add(child);
				}else{
					groupData.add(0, area.area_name);
					childData.add(0, child);
				}
			}else{
				child = childData.get(ret);
				child.add(eq);
			}
		}
	}
	
	/**
	 * Puts 11 fixed type names in a fixed order, each with an empty list, so types always appear
	 * in this order no matter which item is seen first.
	 */
	private void initGroupDataByType(){
		groupData.clear();
		childData.clear();
		addedItem.clear();
		
		groupData.add(getString(R.string.equipment_type_tv));
		groupData.add(getString(R.string.equipment_type_tvbox));
		groupData.add(getString(R.string.equipment_type_aircondition));
		groupData.add(getString(R.string.equipment_type_ir_other));
		groupData.add(getString(R.string.equipment_type_lamp));
		groupData.add(getString(R.string.equipment_type_plug));
		groupData.add(getString(R.string.equipment_type_curtain));
		groupData.add(getString(R.string.equipment_type_rf_other));
		groupData.add(getString(R.string.equipment_type_alarm));
		groupData.add(getString(R.string.equipment_type_scene_controller));
		groupData.add(getString(R.string.equipment_type_unknow));
		for(int i =0;i<groupData.size();i++){
			childData.add(new ArrayList<Equipment>());
		}
	}
	
	private void initDataByType(){
		initGroupDataByType();
		List<Equipment> child = new ArrayList<Equipment>();
		// Each item is appended to the group named by getTypeName, found by string match against
		// the prefilled names.
		for(int i=0;i<dev.num_equipment;i++){
			Equipment eq =(Equipment) dev.objs[dev.idx_equipment + i];
			String type_name = getTypeName(eq);
			int ret = PositionInGroup(type_name);
			if(ret <0){
				child = new ArrayList<Equipment>();
				child.add(eq);
				if(getString(R.string.equipment_type_unknow).equals(type_name)){
					groupData.add(type_name);
					childData.add(child);
				}else{
					groupData.add(0, type_name);
					childData.add(0, child);
				}
			}else{
				child = childData.get(ret);
				child.add(eq);
			}
		}
		
		// Removes empty type groups from both lists at the same index. The i-- rechecks the entry
		// that shifted into slot i: [tv(0), tvbox(0), ac(2)] removes tv, then tvbox, and keeps ac.
		for(int i=0;i<childData.size();i++){
			List<Equipment> equipments = childData.get(i);
			if(equipments.size()<=0){
				childData.remove(i);
				groupData.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Remembers which groups were collapsed, rebuilds, and then re-collapses those groups by name,
	 * while all other groups, new ones included, are expanded. When the device is offline it
	 * returns before any rebuild, so the lists keep their previous contents behind the offline
	 * panel.
	 */
	private void showAllEquipment(){
		showLayoutNoContent(false, "");
		neededCollapseGroup.clear();
		// This must run before the lists are cleared, because it reads groupData by the old
		// indexes.
		for(int i=0;i<adapter.getGroupCount();i++){
			if(!exList_Eqlist.isGroupExpanded(i)){
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		dev = CLib.DevLookup(handle);
		if(dev!=null){
			if(!dev.is_online){
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				return;
			}
			// The saved sort setting picks type grouping; any other value groups by area.
			if (ConfigUtils.getSystemDiyEqSort() == Config.EQ_SORT_BY_TYPE) {
				initDataByType();
				adapter.notifyDataSetChanged();
			} else {
				initDataByArea();
				adapter.notifyDataSetChanged();
			}
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				boolean neededCollapse =false;
				for(int j=0;j<neededCollapseGroup.size();j++){
					if(neededCollapseGroup.get(j).equals(groupData.get(i))){
						neededCollapse = true;
						break;
					}
						
				}
				if(neededCollapse){
					exList_Eqlist.collapseGroup(i);
				}else{
					exList_Eqlist.expandGroup(i);
				}
			}
			adapter.notifyDataSetChanged();
		}
		// Reached when the device is null or online with no equipment, and shows the empty message
		// in place of the list.
		if (dev==null||dev.num_equipment <= 0) {
			showLayoutNoContent(true, getString(R.string.info_no_equipment));
		}
	}
	
	/**
	 * Reads the activity's groupData and childData directly with no copy, so it must be notified
	 * after each rebuild. Ids are plain positions, which is why hasStableIds returns false.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		private Context mContext;
		public ExpandAdapter(Context ctx) {
			this.mContext = ctx;
		}

		public int getGroupCount() {
			return groupData.size();
		}

		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		public String getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		public Equipment getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

		
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			// A recycled row carries its holder in the tag, so views are injected only once per
			// inflated row.
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			String name = groupData.get(groupPosition);

			holder.title.setText(name);
			// The arrow points down for an expanded group and right for a collapsed one.
			if (isExpanded) {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_down_arrow);
			} else {// 关闭
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_right_arrow);
			}
			return convertView;
		}

		
		public View getChildView(final int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			final Equipment eq = childData.get(groupPosition).get(childPosition);
			holder.title.setText(eq.name);
			// Type 150 gets an image chosen from the equipment object itself; other types get an
			// image chosen by type code alone.
			if(eq.dev_type==150){
				bitmapUtils.display(holder.image, Equipment.setRFLampImg(eq));
			}else{
				bitmapUtils.display(holder.image, Equipment.getEqImg(eq.dev_type));
			}
			// Repeater state is only shown for types 150 and 152
			if(eq.dev_type==150
					||eq.dev_type==152){
				// The green label shows only when the item is a repeater and the repeater is on.
				// INVISIBLE, rather than GONE, keeps the row's layout space.
				if(eq.is_rf_repeater&&eq.rf_repeater_on){
					holder.txt_state.setVisibility(View.VISIBLE);
					holder.txt_state.setText(Html.fromHtml("<font color='green'>"+getString(R.string.equip_is_reporter)+"</font>"));
				}else{
					holder.txt_state.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.txt_state.setVisibility(View.INVISIBLE);
			}
			// Listeners are set again on every bind, because a recycled row still holds listeners
			// for its old position.
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}
		private void addChildListener(final ChildViewHolder holder,final int groupPosition,final int childPosition){
			//点击
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is read again at click time from the positions captured when the
					// row was bound.
					final Equipment eq = childData.get(groupPosition).get(childPosition);
					eq.onClickEquipment(dev.handle, eq, getBaseContext());
				}
			});
			
			//长按
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					final Equipment eq = childData.get(groupPosition).get(childPosition);
					// The menu opens only when the login check passes and the item is not type
					// 121.
					if(DevInfo.checkLoginType(handle, EquipmentListActivity.this,getBaseContext())&&
							eq.dev_type!=121)
						onLongClickEquipment(eq);
					// Returning true consumes the long press, so the click listener does not
					// also run when the finger lifts.
					return true;
				}
			});
		}

		
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}

	/**
	 * Fields are filled by ViewUtils.inject from the annotations when a group row is inflated.
	 */
	private class GroupViewHolder {
		// 一级列表布局
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
		// 标题名
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
		// 右侧指示图标
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
	}
	private class ChildViewHolder {
		// 二级列表图标
		@ViewInject(R.id.img_list_defualt)
		public ImageView image;
		// 二级列表标题1
		@ViewInject(R.id.txt_list_defualt_desp1)
		public TextView title;
		@ViewInject(R.id.txt_list_defualt_state)
		public TextView desp;
		@ViewInject(R.id.rel_list_defualt)
		public View bar;	
		/**
		 * This has the same id as desp, so desp and txt_state refer to the same TextView.
		 */
		@ViewInject(R.id.txt_list_defualt_state)
		TextView txt_state;
	}


	/**
	 * Builds the long-press menu in a fixed order: rename, area if the device has areas, link for
	 * types 50–53, the repeater toggle, then delete. onLongClickEquipment matches the choices by
	 * their text. Type 151 with the repeater off on a device with areas gives [rename, area, set
	 * repeater, delete].
	 */
	private String[] getItems(Equipment eq){
		
		String[] items = null;
		ArrayList<String> arr_items = new ArrayList<String>();
		arr_items.add(getString(R.string.equip_modname));
		if(dev.has_area){
			arr_items.add(getString(R.string.modify_area));
		}
		if((eq.dev_type>=50)&&(eq.dev_type<=53)){
			// This stores the list in the field that changeLink reads, and the link entry appears
			// only when more than one slave is returned.
			slave_linkdevs= CLib.ObjLookFor_Linkdevs(handle);
			if((slave_linkdevs!=null) && (slave_linkdevs.size()>1))
				arr_items.add(getString(R.string.equip_is_modlink));	
		}
		if (eq.dev_type==150||
				eq.dev_type==151||
				eq.dev_type==152) {
			// Marks types 150–152 as repeaters on the shared Equipment object itself, so the
			// change outlasts this menu.
			eq.is_rf_repeater = true;
		}
		if (eq.is_rf_repeater && eq.rf_repeater_on) {
			arr_items.add(getString(R.string.equip_cancel_reporter));
		}else if(eq.is_rf_repeater && !eq.rf_repeater_on){
			arr_items.add(getString(R.string.equip_set_reporter));
		}
		arr_items.add(getString(R.string.delete_equipment));

		// Rename and delete are always added, so the array is always built.
		if(arr_items.size()!=0){
			items = new String[arr_items.size()];
			for(int i=0;i<arr_items.size();i++){
				items[i] = arr_items.get(i);
			}
		}
		return items;
	}
	
	/**
	 * Runs the chosen action by comparing the tapped label with the string resources, then
	 * dismisses the dialog. Delete and rename show an error here only for a non-zero return; their
	 * outcome toasts come from events 603–606.
	 */
	private void onLongClickEquipment(final Equipment eq) {
		new CustomDialog(this).setTitle(eq.name).setCancelable(true)
				.setItems(getItems(eq), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which,
							CharSequence item) {
						if(item.equals(getString(R.string.equip_modname))){
							modEqName(eq);
						}else if(item.equals(getString(R.string.modify_area))){
							changeArea(eq.handle,eq.area_handle);
						}else if(item.equals(getString(R.string.equip_is_modlink))){
							changeLink(eq);
						}else if(item.equals(getString(R.string.equip_set_reporter))){
							CLib.ClDbEquipmentSetRepeat(eq.handle, true);
							// After the repeater flag is changed, a state refresh is requested for
							// the item.
							CLib.ClRefreshEquipmentStat(eq.handle);
						}else if(item.equals(getString(R.string.equip_cancel_reporter))){
							CLib.ClDbEquipmentSetRepeat(eq.handle, false);
							CLib.ClRefreshEquipmentStat(eq.handle);
						}else if(item.equals(getString(R.string.delete_equipment))){
							int ret = CLib.ClEqDel(eq.handle);
							if(ret != 0){
								CLib.showRSErro(EquipmentListActivity.this, ret);
							}
						}
						dialog.dismiss();
					}
				}).show();
	}
	
	
	
	
	/**
	 * Opens a rename dialog with the current name filled in and a length limit taken from the
	 * library info when it is present. Empty input shows a toast and returns without calling
	 * dismiss.
	 */
	protected void modEqName(final Equipment eq) {
		if(eq !=null){
			final EditText edit_eq_name = new EditText(this);
			if (ConfigUtils.getCLibInfo() != null
					&& ConfigUtils.getCLibInfo().limit != null) {
				edit_eq_name
						.addTextChangedListener(new EditTextWatcher(
								ConfigUtils.getCLibInfo().limit.max_eq_name_len));
			}
			edit_eq_name.setFilters(new InputFilter[] { new EditTextEnterFilter(
					getApplicationContext(), edit_eq_name.getText().toString()) });
			edit_eq_name.setText(eq.name);
			edit_eq_name.setHint(getString(R.string.equip_input_name));
			// Puts the cursor after the prefilled name.
			edit_eq_name.setSelection(edit_eq_name.getText().toString().length());
			new CustomDialog(this).setTitle(getString(R.string.equip_add_name_hint))
					.setView(edit_eq_name)
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(CustomDialogInterface dialog,int which, CharSequence item) {
									String str_name = edit_eq_name.getText().toString();
									if(str_name != null && str_name.length() > 0){
										int ret = CLib.ClEqModifyName( eq.handle, str_name);
										if(ret != 0)
											CLib.showRSErro( EquipmentListActivity.this,ret);
										dialog.dismiss();
									}else{
										AlertToast.showAlert(
												EquipmentListActivity.this,
												getString(R.string.equip_input_name));
										return;
									}
								}
							}).setNegativeButton(getString(R.string.common_cancle), null)
							.show();
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch (event) {
		case 2:
			showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			break;
		case 3:
			showLayoutNoContent(false, "");
			break;
		case 4:
			showAllEquipment();
			break;
		case 30:
			dev = CLib.DevLookup(handle);
			if (dev != null) {
				initEnvInfo(rel_banner_bg, env_lin, handle,
						MyUtils.FormatSn(dev.sn), dev.vendor_id);
			}
			break;
		case 502:
			showAlarmMsg();
			break;
		case 603:
			AlertToast.showAlert(EquipmentListActivity.this,
					getString(R.string.equip_del_ok));
			break;
		case 604:
			AlertToast.showAlert(EquipmentListActivity.this,
					getString(R.string.equip_del_fail));
			break;
		case 605:
			showAllEquipment();
			AlertToast.showAlert(EquipmentListActivity.this,
					getString(R.string.equip_modname_ok));
			break;
		case 606:
			AlertToast.showAlert(EquipmentListActivity.this,
					getString(R.string.equip_modname_fail));
			break;

		default:
			break;
		}
	}
	
	public void changeLink(final Equipment eq) {
		// Depends on slave_linkdevs loaded by getItems for the same long press. current_index is a
		// field, reset here so it falls back to the first row when no slave matches.
		current_index = 0;
		String[] link_names = new String[slave_linkdevs.size()];
		for(int i=0;i<slave_linkdevs.size();i++){
			Slave s = slave_linkdevs.get(i);
			link_names[i] = s.name;
			if (eq.infr_slave_handle == s.handle){
				current_index = i;
			}
		}
		new CustomDialog(this)
				.setTitle(getString(R.string.equip_is_modlink))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(link_names, current_index,
						new CustomDialogInterface.OnClickListener() {
							public void onClick(CustomDialogInterface dialog,
									int which, CharSequence item) {
								if (slave_linkdevs.get(current_index) != null) {
									// Links the item to the slave on the tapped row; a non-zero
									// result shows the library's error text and closes the dialog.
									int ret = CLib
											.ClEqSetAlarmAssist001e(
													eq.handle,
													slave_linkdevs.get(which).handle);
									if(ret != 0){
										CLib.showRSErro(EquipmentListActivity.this, ret);
										dialog.dismiss();
										return;
									}
								}
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	/**
	 * Kept as a field so the click listener indexes the same array the row names were built from.
	 */
	Area[] areas;
	public void changeArea(final int eq_handle,final int area_handle) {
		if(dev!=null){
			areas = dev.areas;
			if(areas!=null){
				int len = areas.length;
				// Starts one past the last row when the item's area matches none: with 3 areas and
				// no match, the dialog is given 3.
				int idx = len;
				String[] area_str = new String[len];
				for(int i=0; i<len; i++){
					area_str[i] = areas[i].area_name;
					if(area_handle == areas[i].area_handle)
						idx = i;
				}
				new CustomDialog(this)
						.setTitle(getString(R.string.area_choose))
						.setCancelable(true)
						.setSingleChoiceItems(area_str, idx,
								new CustomDialogInterface.OnClickListener() {
									@Override
									public void onClick(CustomDialogInterface dialog,
											int which, CharSequence item) {
										// which indexes areas directly, because area_str was built
										// in the same order.
										int ret = CLib.ClAppliancesChangeArea(eq_handle, areas[which].area_handle);
										if(ret != 0)
											CLib.showRSErro(EquipmentListActivity.this, ret);
										else
											AlertToast.showAlert( EquipmentListActivity.this,getString(R.string.common_success));
										dialog.dismiss();
									}
								}).setNegativeButton(getString(R.string.common_cancle), null).show();
			}else{
				// No areas shows this toast; a null dev does nothing at all.
				AlertToast.showAlert(this, getString(R.string.info_no_area));
			}
		}
	}

}
