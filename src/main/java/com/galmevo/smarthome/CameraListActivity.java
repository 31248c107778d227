/*
 * Shows the cameras of one device, looked up by the "handle" extra, as an expandable list grouped
 * by area, with an alarm badge and an environment banner. showAllCamera refreshes the device
 * record, keeps the collapsed state of groups, and rebuilds groupData and childData: initGroup
 * fills one group per area and records placed handles in addedItem, and CheckUnknowArea then
 * gathers the rest into an extra group. ExpandAdapter reads those two lists directly, and its row
 * listeners route taps to onClickCamera and long presses to onLongClickCamera, whose dialogs call
 * CLib. CallbackHandler reacts to library events by redrawing or toasting, and in host-camera mode
 * onStart also opens the first camera after a delay.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UsbVideo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose list contents all derive from the DevInfo held in dev; every CLib call goes
 * through handle or an object's own handle.
 */
public class CameraListActivity extends BaseActivity{
	
	@ViewInject(R.id.RelativeLayout_page_camera_list)
	private RelativeLayout layout_title_bg;	
	@ViewInject(R.id.RelativeLayout_page_camera_list_no_content)
	private RelativeLayout layout_no_content;	
	@ViewInject(R.id.TextView_page_camera_list_no_content)
	private TextView text_no_content;	
	/**
	 * Injected from the same view id as layout_title_bg, so both fields refer to one layout; this
	 * one is passed to initEnvInfo.
	 */
	@ViewInject(R.id.RelativeLayout_page_camera_list)
	private RelativeLayout rel_banner_bg;
	
	@ViewInject(R.id.ExpandableListView_page_camera_list)
	private ExpandableListView exList_Cameralist;
	
	@ViewInject(R.id.ImageView_page_camera_list_alert)
	private ImageView image_alarm_icon;
	@ViewInject(R.id.TextView_page_camera_list_alarm_num)
	private TextView text_alarm_num;
	@ViewInject(R.id.TextView_page_camera_list_alert_text)
	private TextView text_alarm_msg;
	@ViewInject(R.id.TextView_page_camera_list_alert_time)
	private TextView text_alarm_time;
	
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	
	private Bundle Extras;
	/**
	 * Stays 0 when the activity was started without extras, and is also forwarded as the "handle"
	 * extra to the settings, about and alarm screens.
	 */
	private int handle = 0;
	private DevInfo dev;
	
	private Area areas[];
	private ExpandAdapter adapter;
	/**
	 * Kept index-parallel with childData: group i's cameras are childData.get(i), and the adapter
	 * relies on both lists having the same size.
	 */
	private List<Area> groupData = new ArrayList<Area>();
	private List<List<Obj>> childData = new ArrayList<List<Obj>>();	
	/**
	 * Handles already placed in an area group during the current rebuild; CheckUnknowArea reads it
	 * to find cameras that belong to no shown area.
	 */
	private List<Integer> addedItem = new ArrayList<Integer>(); 
	private AlarmMsg [] log_list;
	private boolean ShowTitle = true;
	private boolean isHostCamera = false;
	/**
	 * Cleared by the delayed runnable in onStart so the automatic opening of the first camera
	 * happens at most once per activity instance.
	 */
	private boolean first_watch_video = true;
	private Handler mHandler;
	private Runnable mWatchRunnable;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_camera_list);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			dev =  CLib.DevLookup(handle);
			ShowTitle = Extras.getBoolean("ShowTitle", true);
			isHostCamera = Extras.getBoolean("isHostCamera", false);
		}
		setTitleVisibility(ShowTitle);
		setTitle(getString(R.string.tab_camera));
		initView();
		// With ShowTitle true the inherited title bar is used and the in-page banner layout is
		// hidden; with false the banner is shown instead.
		if (ShowTitle) {
			layout_title_bg.setVisibility(View.GONE);
		} else {
			layout_title_bg.setVisibility(View.VISIBLE);
		}
		
		// initTitle runs after the tab_camera title is set and replaces it with the app name, so
		// in host-camera mode the app name wins.
		if(isHostCamera){
			initTitle();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The list is rebuilt on every start, so changes made in screens opened from here show up
		// on return.
		showAllCamera();
		showAlarmMsg();
		// Runs once per activity instance: the flag is cleared when the runnable runs, and a pending
		// run is cancelled in onStop and posted again on the next start. Two seconds later the list
		// is rebuilt and the first camera of the first group is opened, if there is one.
		if(isHostCamera && first_watch_video){
			// The handler is created on the main thread in onStart, so the posted runnable runs on
			// that thread and may touch views.
			mHandler = new Handler();
			mHandler.postDelayed(mWatchRunnable = new Runnable() {
				
				@Override
				public void run() {
					first_watch_video = false;
					showAllCamera();
					if(childData != null && childData.size() > 0 && childData.get(0) != null && 
							childData.get(0).size() > 0 && childData.get(0).get(0) != null){
						Obj obj = childData.get(0).get(0);
						onClickCamera(obj);
					}
				}
			}, 2000);
		}
	}
	
	@Override
	protected void onStop() {
		// Removing the pending runnable stops a camera from being opened after the user left;
		// first_watch_video is still true, so onStart posts it again.
		if (mHandler != null) {
			mHandler.removeCallbacks(mWatchRunnable);
		}
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The environment banner is refreshed on each resume, using the device serial formatted by
		// MyUtils.FormatSn and its vendor id.
		if (dev != null) 
		{
			initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn),dev.vendor_id);
		}
	}
	
	private void initView(){
		exList_Cameralist.setDivider(null);
		adapter = new ExpandAdapter(this);
		exList_Cameralist.setAdapter(adapter);
		
	}
		
	/**
	 * Switches between the list and the placeholder; a null title keeps whatever placeholder text
	 * was last set.
	 */
	private void  showLayoutNoContent(boolean isShow,String title){
		if(isShow){
			exList_Cameralist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if(title != null){
				text_no_content.setText(title);
			}
		}else{
			exList_Cameralist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	
	private void initTitle(){
		// The menu holds four entries: gateway info, system settings, about, and a last entry
		// whose text depends on the user type.
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		String gateway_info = SlaveStatInfo.getDevInfoTitle(this, 3);
		MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center, gateway_info);
		data.add(MenuData);
		 MoreMenuData MenuData1 = new  MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
		 data.add(MenuData1);
		 MoreMenuData MenuData2 = new  MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		 data.add(MenuData2);
		
		 UserInfo user = CLib.UserLookup(handle);
		 // Phone users get the phone_main_title entry, which just finishes the activity; other
		 // users get the exit entry that opens SwitchAccountActivity.
		 if (user != null && user.is_phone_user) {
			 MoreMenuData MenuData3 = new  MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
			 data.add(MenuData3);
		} else {
			 MoreMenuData MenuData3 = new  MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
			 data.add(MenuData3);
		}
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// The clicked entry is matched by its text against string resources, so the texts
				// added to data above decide which branch can run.
				if (SlaveStatInfo.is_gateway_title(CameraListActivity.this, item)) {
					Slave slave_host = null;
					if (dev != null) 
					{
						if (dev.objs != null)
						{
							// The slave at dev.idx_slave is taken as the host; its details open
							// only when its status is 2, otherwise an offline toast is shown.
							slave_host = (Slave)dev.objs[dev.idx_slave];
						}	
						if (slave_host != null && slave_host.status == 2) {
							Intent it = new Intent(CameraListActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", 3);
							startActivity(it);		
						} else {
							AlertToast.showAlert(CameraListActivity.this, 
											getString(R.string.sys_dev_offline));
						}
					}
				} else if (item.equals(getString(R.string.systems_management))) {
					Intent it = new Intent(CameraListActivity.this, SystemManageActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
				}else if (item.equals(getString(R.string.system_settings))) {
					Intent it = new Intent(CameraListActivity.this, SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
				}else if (item.equals(getString(R.string.phone_more_exit))) {
					Intent it = new Intent(CameraListActivity.this, SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if (user != null) {
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);
					finish();
					
				} else if(item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();	
					it.putExtra("handle", handle);
					it.setClass(CameraListActivity.this, AppAboutActivity.class);
					startActivity(it);
				} else if(item.equals(getString(R.string.phone_main_title))) {
					// showBindTip is an inherited field set before finishing, so the screen shown
					// next can read it.
					showBindTip = true;
					finish();
				}
			}
		});
		setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Offers a single-choice dialog of the device's areas and moves the appliance eq_handle to the
	 * chosen one; nothing is shown when dev is null.
	 */
	public void changeArea(int eq_handle,int area_handle)
	{
		int len = 0;
		if(dev != null)
		{
			areas = dev.areas;
			if(areas != null)
			{
				len = areas.length;
				// no item is preselected when the current area is not found
				int idx = len;
				// Names are collected in the same order as areas, so the dialog's which index
				// selects areas[which] in the listener.
				String[] area_str = new String[len];
				for(int i = 0;i < len;i++)
				{
					area_str[i] = areas[i].area_name;
					if(area_handle == areas[i].area_handle)
						idx = i;
				}
				
				final int eq_h = eq_handle;
				final Area[] dlg_areas = areas;
				new CustomDialog(this)
				.setTitle(getString(R.string.area_choose))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(true)
				.setSingleChoiceItems(area_str, idx, 
						new CustomDialogInterface.OnClickListener(){ 
					public void onClick(CustomDialogInterface dialog,int which, CharSequence item ) {
						// The listener reads the areas shown in the dialog. A return value of
						// 0 is treated as success.
						int ret = CLib.ClAppliancesChangeArea(eq_h,dlg_areas[which].area_handle);
						if(ret != 0)
							AlertToast.showAlert(CameraListActivity.this, getString(R.string.common_fail));
						else
							AlertToast.showAlert(CameraListActivity.this, getString(R.string.common_success));
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle),null)
				.show();
			}
			else
				AlertToast.showAlert(this, getString(R.string.info_no_area));
		}
	}
	
	/**
	 * Clears all three lists first, so every rebuild starts empty; with no areas, the lists stay
	 * empty and CheckUnknowArea puts every camera in the extra group.
	 */
	private void initGroup(Area[] areas) {
		groupData.clear();
		childData.clear();
		addedItem.clear();
		if (areas == null || areas.length <= 0) {
			return;
		}
		for (int i = 0; i < areas.length; i++) {
			Area area = areas[i];
			// Areas with no items are skipped, and an area whose items match no camera adds no
			// group, keeping groupData and childData aligned.
			if (area.item_count <= 0) {
				continue;
			}
			int count = initChild(area);
			if (count > 0)
				groupData.add(area);
		}
		
	}
	
	/**
	 * Collects the cameras listed in area.items, first from the USB video range of dev.objs and
	 * then from the slave range, and returns how many it added.
	 */
	private int initChild(Area area) {
		List<Obj> child = new ArrayList<Obj>(); 
		int num_usb_video = dev.num_usb_video;
		for(int i = 0; i < num_usb_video; i++)
		{
			Obj obj = dev.objs[dev.idx_usb_video + i];
			// An object is added once for each entry of area.items equal to its handle; for
			// example, items {7, 9} add the object with handle 9 once.
			for (int k = 0; k < area.item_count; k++) {
				int camera_handle = area.items[k];
				if(camera_handle == obj.handle)
				{
					addedItem.add(camera_handle);
					child.add(obj);
				}
			}
		}
		
		int num_slave = dev.num_slave;
		for(int i = 0; i < num_slave; i++)
		{
			Obj obj = dev.objs[dev.idx_slave + i];
			Slave camera = (Slave) obj;
			// Only slaves with dev_type 3 are listed; other slave types never appear in any group,
			// including the extra one.
			if(camera.dev_type != 3) {
				continue;
			}	
			for (int j = 0; j < area.item_count; j++) {
				int camera_handle = area.items[j];
				if (camera_handle == obj.handle) {
					addedItem.add(camera_handle);
					child.add(obj);
				}
			}
		}
			
		// The child list is stored only when it has entries, matching initGroup's rule of adding
		// the area only when the returned count is above zero.
		if(child.size() > 0)
		{
			childData.add(child);
		}
		return child.size();
	}
		
	/**
	 * Bound to the alarm row by the annotation and opens the alarm log for the same device handle.
	 */
	@OnClick(R.id.LinearLayout_page_camera_list_alerm)
	public void onClickAlarm(View v) {
		Intent it = new Intent();
    	it.setClass(this, AlarmLogDetailListActivity.class);
    	it.putExtra("handle",handle);
		startActivity(it);
	}
	
	private void showAlarmMsg(){
		// All four alarm views are hidden first; only the icon and count return, and only when
		// there are unread logs.
		image_alarm_icon.setVisibility(View.GONE);
		text_alarm_num.setVisibility(View.GONE);
		text_alarm_msg.setVisibility(View.GONE);
		text_alarm_time.setVisibility(View.GONE);
		if(dev != null && dev.unreadLogs > 0){
			image_alarm_icon.setVisibility(View.VISIBLE);
			text_alarm_num.setVisibility(View.VISIBLE);
			// Counts above 99 are capped: 150 shows "99+", while 7 shows "7".
			text_alarm_num.setText((dev.unreadLogs > 99 ? "99+" :dev.unreadLogs)+"");
		}
	}
	
	
	/**
	 * Order matters: collapsed groups are recorded from the old lists, the device is looked up
	 * again, the lists are rebuilt, and only then is expansion restored and the adapter notified.
	 */
	private void showAllCamera(){
		showLayoutNoContent(false, "");
		neededCollapseGroup.clear();
		// Runs against the previous groupData, so it must come before initGroup clears it.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if(!exList_Cameralist.isGroupExpanded(i)){
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		// dev is refreshed here so later handlers, such as the long-press menu and changeArea, see
		// current areas and objects.
		dev =  CLib.DevLookup(handle);
		if (dev != null) {
			// When offline, the method returns before rebuilding, so the old lists stay in place
			// behind the placeholder.
			if(!dev.is_online){
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				return;
			}	
			areas = dev.areas;

			// CheckUnknowArea must follow initGroup because it depends on the addedItem list that
			// initGroup fills.
			initGroup(areas);
			CheckUnknowArea();
			// Groups are matched to the old collapsed set by area_handle, so a group collapsed
			// before stays collapsed and every other group, including new ones, is expanded.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				boolean neededCollapse = false;
				for (int j = 0; j < neededCollapseGroup.size(); j++) {
					if(neededCollapseGroup.get(j).area_handle == groupData.get(i).area_handle){
						neededCollapse = true;
						break;
					}
				}
				if(neededCollapse){
					exList_Cameralist.collapseGroup(i);
				}else{
					exList_Cameralist.expandGroup(i);
				}
			}
			adapter.notifyDataSetChanged();
		}
		// Shown both when the device has no cameras and when dev is null, which leaves the cleared
		// or previous lists in place.
		if (childData== null || childData.size() <=0) {
			showLayoutNoContent(true, getString(R.string.info_no_camera));
		}
	}
	
	/**
	 * Areas that were collapsed just before a rebuild, refilled on every call to showAllCamera.
	 */
	private List<Area> neededCollapseGroup= new ArrayList<Area>();
	
	/**
	 * Builds an extra group named area_other from cameras whose handles are not in addedItem,
	 * using the same two object ranges and the same dev_type filter as initChild.
	 */
	private void CheckUnknowArea()
	{
		int num_usb_video = dev.num_usb_video;
		Area unknow_are = new Area();
		unknow_are.area_name = getString(R.string.area_other);
		List<Obj> unknow_child = new ArrayList<Obj>();
		for(int i = 0; i < num_usb_video; i++)
		{
			Obj obj = dev.objs[dev.idx_usb_video + i];
			boolean isFound = false;
			// A linear scan of addedItem per object; found means the camera already sits in an
			// area group.
			for(int j = 0; j < addedItem.size(); j++)
			{
				if(obj.handle == addedItem.get(j))
				{
					isFound = true;
					break;
				}
			}
			if(!isFound)
				unknow_child.add(obj);
		}
			
		int num_slave = dev.num_slave;
		for(int i = 0;i < num_slave;i++)
		{
			Obj obj = dev.objs[dev.idx_slave + i];
			Slave camera = (Slave) obj;
			if(camera.dev_type != 3)
				continue;
			
			boolean isFound = false;
			for(int j = 0; j < addedItem.size(); j++)
			{
				if(obj.handle == addedItem.get(j))
				{
					isFound = true;
					break;
				}
			}
			if(!isFound)
				unknow_child.add(obj);
		}
		
		// The extra group is appended only when non-empty, so it is always last and the list pair
		// stays aligned.
		if(unknow_child.size() > 0)
		{
			groupData.add(unknow_are);
			childData.add(unknow_child);
		}
	}
	
	/**
	 * Filled by ViewUtils.inject from the group row layout and stored as the row's tag for reuse.
	 */
	private class GroupViewHolder {
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
	}
	
	/**
	 * Filled by ViewUtils.inject from the liststyle_main row layout and kept in the row's tag.
	 */
	private class ChildViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView desp;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView state;
	}
	
	/**
	 * Asks for a bind password and passes it to CLib.ClSlaveBind; the length limit is applied only
	 * when library info and its limit are available.
	 */
	private void bindSlave(final int salve_handle){
		final EditText edit_name = new EditText(this);
		if(ConfigUtils.getCLibInfo()!=null && ConfigUtils.getCLibInfo().limit!=null){
			EditTextWatcher ed = new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_user_passwd_len);
			edit_name.addTextChangedListener(ed);
		}
		new CustomDialog(this)
		.setTitle(getString(R.string.slave_input_bindpwd))
		.setView(edit_name)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener(){ 
			public void onClick(CustomDialogInterface dialog,int which, CharSequence item ) {
				String str_pwd = edit_name.getText().toString();
				// An empty password keeps the dialog open and shows a prompt toast instead of
				// calling the library.
				if(str_pwd != null && str_pwd.length() > 0){
					CLib.ClSlaveBind(salve_handle, str_pwd);
					dialog.dismiss();
				}else{
					AlertToast.showAlert(CameraListActivity.this, getString(R.string.slave_input_bindpwd));
				}
			}
		}).setNegativeButton(getString(R.string.common_cancle),null)
		.show();
		
	}
	
	/**
	 * Tap handling by status: status 0 asks for a bind password once the login type check passes,
	 * 3 shows an offline toast, 2 opens VideoActivity, and 1 does nothing.
	 */
	private void onClickCamera(Obj object){
		// status: 0 unbound, 1 binding, 2 online, 3 offline
		if(object.status == 0)
		{
			// The bind dialog is shown only when DevInfo.checkLoginType returns true for this
			// device handle.
			if(!DevInfo.checkLoginType(handle, this, getBaseContext()))
				return;
			
			bindSlave(object.handle);
		}	
		
		if(object.status == 3)
		{
			AlertToast.showAlert(this, getString(R.string.sys_dev_offline));
		}
		else if(object.status == 2)
		{
			// Type 1 objects are cast to Slave and open video only when dev_type is 3; type 2
			// objects are cast to UsbVideo and always open video.
			if(object.type == 1)
			{
				Slave camera = (Slave) object;
				if(camera.dev_type == 3)
				{
					{
						Intent intent = new Intent(this,VideoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("handle", camera.handle);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
			else if(object.type == 2)
			{
				
				UsbVideo camera = (UsbVideo) object;
					{
						Intent intent = new Intent(this, VideoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("handle", camera.handle);
						intent.putExtras(bundle);
						startActivity(intent);
					}
			}
		}
	}
	
	/**
	 * Variant used from the long-press menu; is_mod_pwd only changes the dialog title, and a
	 * nonzero result from ClSlaveBind is reported through CLib.showRSErro.
	 */
	private void bindSlave(final int salve_handle, boolean is_mod_pwd)
	{
		final EditText edit_name = new EditText(this);
		if(ConfigUtils.getCLibInfo()!=null && ConfigUtils.getCLibInfo().limit!=null){
			EditTextWatcher ed = new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_user_passwd_len);
			edit_name.addTextChangedListener(ed);
		}
		
		String title;
		if(is_mod_pwd == true)
		{
			title = getString(R.string.sys_dev_mod_bind_pwd_title);
		}
		else
		{
			title = getString(R.string.slave_input_bindpwd);
		}
		
		new CustomDialog(this).setTitle(title).setView(edit_name)
		.setCancelable(true)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener()
		{ 
			public void onClick(CustomDialogInterface dialog,int which, CharSequence item ) {
				String str_name = edit_name.getText().toString();
				// Returning without dismissing keeps the dialog open so the user can type a
				// password.
				if(str_name == null || str_name.length() <= 0){
					AlertToast.showAlert(CameraListActivity.this, getString(R.string.slave_input_bindpwd));
					return;
				}
				
				int ret = CLib.ClSlaveBind(salve_handle, edit_name.getText().toString());
				if (ret != 0) {
					CLib.showRSErro(CameraListActivity.this, ret);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle),null)
		.show();
	}
	
	/**
	 * Confirms before calling ClSlaveReboot with the object's handle; 0 shows the reboot toast,
	 * any other value goes to showRSErro.
	 */
	private void showRebootDialog(final Obj obj)
	{
		new CustomDialog(this)
		.setTitle(obj.name)
		.setMessage(getString(R.string.slave_reboot_sure))
		.setCancelable(true)
		.setPositiveButton(getString(R.string.common_ok),new CustomDialogInterface.OnClickListener(){ 
			public void onClick(CustomDialogInterface dialog,int which, CharSequence item ) {
				int ret = CLib.ClSlaveReboot(obj.handle);
				if (ret == 0) {
					AlertToast.showAlert(CameraListActivity.this, getString(R.string.sys_dev_reroot_ok));
				} else {
					CLib.showRSErro(CameraListActivity.this, ret);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle),null)
		.show();	
	}

	/**
	 * Builds a status-dependent menu for type 1 objects and a rename-only menu for type 2; a type
	 * 1 object with a status not listed here gets no dialog.
	 */
	private void onLongClickCamera(final Obj object)
	{
		String[] items = null;
		if(object != null && object.type == 1)
		{
			if(object.status == 1)
			{
				items = new String[]{getString(R.string.sys_dev_mod_bind_pwd),
					getString(R.string.unbind_dev)
				};
			}
			else if(object.status == 3)
			{
				items = new String[]{getString(R.string.sys_dev_mod_name),
					getString(R.string.unbind_dev)};
			}
			else if (object.status == 2 && !object.is_main())
			{
				// Online non-main slaves get the full menu; the main slave gets rename, area,
				// timer and reboot but no info, password or unbind.
				items = new String[]{
					getString(R.string.watch_dev_info),
					getString(R.string.sys_dev_mod_name),
					getString(R.string.sys_dev_mod_bind_pwd),
					getString(R.string.more_timer_manage),
					getString(R.string.unbind_dev),
					getString(R.string.modify_area),
					getString(R.string.sys_dev_reroot)};
				}else if (object.status == 2 && object.is_main()){
					items = new String[]{
							getString(R.string.sys_dev_mod_name),
							getString(R.string.modify_area),
							getString(R.string.more_timer_manage),
							getString(R.string.sys_dev_reroot)};
			}
					
			// The listener compares the chosen text with string resources, so the entries above
			// decide which actions are reachable for each status.
			if(items != null)
			{
				new CustomDialog(this).setTitle(object.name)
				.setCancelable(true)
				.setItems(items, new CustomDialogInterface.OnClickListener(){

					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						// The cast holds because this branch handles type 1 objects only.
						Slave camara = (Slave) object;
						if(item.equals(getString(R.string.unbind_dev)))
							CLib.ClSlaveUnbind(object.handle);
						else if(item.equals(getString(R.string.modify_area)))
						{
							changeArea(camara.handle, camara.area_handle);
						}else if(item.equals(getString(R.string.watch_dev_info))){
							Intent it = new Intent(CameraListActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", (object.handle));
							it.putExtra("slave_sn", object.sn);
							it.putExtra("slave_name", object.name);
							it.putExtra("slave_type", 3);
							startActivity(it);
						}
						else if(item.equals(getString(R.string.more_timer_manage))){
							// Timer management is offered only when the camera reports video
							// recording; otherwise a toast is shown and the dialog stays open.
							if(!camara.has_video_record){
								AlertToast.showAlert(CameraListActivity.this, getString(R.string.sys_dev_no_003record));
								return;
							}
							Intent it = new Intent(CameraListActivity.this, VideoTimerListActivity.class);
							it.putExtra("handle", object.handle);
							startActivity(it);
						}
						else if(item.equals(getString(R.string.sys_dev_mod_name))){
							modName(object);
						}else if(item.equals(getString(R.string.sys_dev_reroot))){
							// Reboot and password change repeat the login type check already done
							// before the menu opened, and return without dismissing when it fails.
							if (!DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext())) {
				    			return;
				    		}
							showRebootDialog(object);
						}else if(item.equals(getString(R.string.sys_dev_mod_bind_pwd))){
							if (!DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext())) {
				    			return;
				    		}
							bindSlave(object.handle, true);
						}
						dialog.dismiss();
					}
				}).show();
			}
		}
		else if(object != null && object.type == 2)
		{
			// USB video objects only support renaming.
			items = new String[]{getString(R.string.sys_dev_mod_name)};
			if(items != null)
			{
				new CustomDialog(this).setTitle(object.name)
				.setCancelable(true)
				.setItems(items, new CustomDialogInterface.OnClickListener(){
					
					@Override
					public void onClick(CustomDialogInterface dialog, int which,
							CharSequence item) {
						if(item.equals(getString(R.string.sys_dev_mod_name)))
							modName(object);
						dialog.dismiss();
					}
				}).show();
			}
		}
	}
	
	/**
	 * Pre-fills the current name with the cursor at the end and sends the trimmed new name to
	 * ClSlaveModifyName; whitespace-only input is refused.
	 */
	protected void modName(final Obj object) {
		if(object != null)
		{
			View layout = getLayout(R.layout.input_dialog);
			final EditText edit_name = (EditText)ViewUtils.findViewById(this,layout, R.id.EditText_input_dialog);
			// Unlike bindSlave, this reads the length limit without checking the library info or
			// its limit for null.
			EditTextWatcher ed = new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_mod_name_len);
			edit_name.addTextChangedListener(ed);
			edit_name.setFilters(new InputFilter[]{new EditTextEnterFilter(getApplicationContext(),edit_name.getText().toString())});//屏蔽输入回车键
			edit_name.setHint(getString(R.string.slave_input_name));
			edit_name.setText(object.name);
			edit_name.setSelection(edit_name.getText().length());
			new CustomDialog(this).setTitle(getString(R.string.slave_input_name)).setView(layout)
			.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener(){ 
				public void onClick(CustomDialogInterface dialog,int which, CharSequence item ) {
					String dev_name = edit_name.getText().toString().trim();
					// Trimming first means "  " becomes empty and triggers the prompt toast with
					// the dialog kept open.
					if(dev_name == null || dev_name.length() <= 0){
						AlertToast.showAlert(CameraListActivity.this, getString(R.string.slave_input_name));
						return;
					}
					CLib.ClSlaveModifyName(object.handle, edit_name.getText().toString().trim());
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.common_cancle),null)
			.show();
		}
	}
	
	/**
	 * Library events reach here after the base class handles them; only the events listed change
	 * this screen.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch(event)
		{
		// Events 2 and 3 only toggle the placeholder and do not rebuild the list.
		case 2:
			showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			break;
		case 3:
			showLayoutNoContent(false, "");
			break;
		// Event 4 rebuilds the whole list, keeping collapsed groups collapsed.
		case 4:
			showAllCamera();
			break;
		// Event 30 looks the device up again before refreshing the banner, so dev is current for
		// later calls.
		case 30:
			dev =  CLib.DevLookup(handle);
			if (dev != null) {
				initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn),dev.vendor_id);
			}
			break;
		case 31:
			AlertToast.showAlert(this, getString(R.string.slave_change_name_ok));
			break;
		case 32:
			AlertToast.showAlert(this, getString(R.string.slave_change_name_failed));
			break;
		// Event 502 redraws the unread alarm badge.
		case 502:
			showAlarmMsg();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Adapter over the activity's groupData and childData; it keeps no copy, so callers must call
	 * notifyDataSetChanged after rebuilding them.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		
		private Context mContext;
		
		public ExpandAdapter(Context ctx) {
			super();
			mContext = ctx;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on childData having an entry for every group index, which initGroup and
			// CheckUnknowArea maintain.
			return childData.get(groupPosition).size();
		}

		@Override
		public Area getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		@Override
		public Obj getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are positions and hasStableIds is false, so rows are not tracked across rebuilds.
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

		/**
		 * Reuses the row and its holder when convertView is given, then sets the area name and
		 * arrow.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null){
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else{
				holder = (GroupViewHolder) convertView.getTag();
			}
			Area area = groupData.get(groupPosition);
			holder.title.setText(area.area_name);
			
			// The down arrow marks an expanded group and the right arrow a collapsed one.
			if(isExpanded)
			{
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_down_arrow);
			}
			else
			{
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_right_arrow);
			}
			return convertView;
		}

		/**
		 * Fills a camera row with name, formatted serial, a status text and a thumbnail, then
		 * attaches click listeners.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if(convertView == null){
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else{
				holder = (ChildViewHolder) convertView.getTag();
			}
			Obj object = childData.get(groupPosition).get(childPosition);
			holder.title.setText(object.name);
			holder.desp.setText(MyUtils.FormatSn(object.sn));
			// State stays empty for statuses outside 0 to 3, and for status 1 on type 2 objects.
			String state = "";
			switch (object.status) {
				case 0:
					state = getString(R.string.sys_dev_unbind);
					break;
				case 1:
					if(object !=null && object.type == 1){
						Slave slave = (Slave) object;
						if(slave.bind_error == 0)
							state = getString(R.string.sys_dev_binding);
						else if (slave.bind_error == 1) {
							state = getString(R.string.slave_binding_err_pwd);
						} else if (slave.bind_error == 2) {
							// For bind_error 2 the "XX" placeholder is replaced by the other
							// master's formatted serial; when that serial is 0 the state stays
							// empty.
							if (slave.other_master_sn !=0)
							{
								state = getString(R.string.slave_binding_err_other).replaceAll("XX", MyUtils.formatSnShow(slave.other_master_sn));
							}
						} else {
							state = getString(R.string.sys_dev_binding);
						}
					}else if (object !=null && object.type == 2){
						state = "";
					}
					break;
				case 2:
					state = getString(R.string.sys_dev_bind_online);
					break;
				case 3:
					state = getString(R.string.sys_dev_bind_offline);
					break;
				default:
					break;
			}
			holder.state.setText(state);
			holder.desp.setVisibility(View.VISIBLE);
			// In host-camera mode the state text is hidden even though it was set.
			if(isHostCamera){
				holder.state.setVisibility(View.GONE);
			}else{
				holder.state.setVisibility(View.VISIBLE);
			}
			// A stored last image is preferred for online slaves and USB videos; otherwise an
			// online slave shows its own image and everything else the default device_003 picture.
			String path = Slave.getLastImgPath(getApplicationContext(),object.handle,object.sn);
			if(object.type == 1 && object.status == 2)
			{
				Slave camera = (Slave) object;
				if(path != null && !path.equals("")){
					bitmapUtils.display(holder.image, path);
				}else{
					bitmapUtils.display(holder.image, camera.getImage());
				}
			}else if(object.type == 2){
				if(path != null && !path.equals("")){
					bitmapUtils.display(holder.image, path);
				}else{
					bitmapUtils.display(holder.image, R.drawable.device_003);
				}
			} else {
				bitmapUtils.display(holder.image, R.drawable.device_003);
			}
			addChildListener(holder,groupPosition,childPosition);
			return convertView;
		}

		/**
		 * Listeners are set again on every bind because rows are reused, and they fetch the child
		 * by position when fired.
		 */
		private void addChildListener(final ChildViewHolder holder,final int groupPosition,final int childPosition) {
			
			    holder.bar.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		// Reads childData at tap time, so a tap after a rebuild acts on whatever
			    		// object is now at that position.
			    		Obj obj = childData.get(groupPosition).get(childPosition);
				    	onClickCamera(obj);
				   }});
			    holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
			    	
			    	@Override
			  	   		public boolean onLongClick(View v) {
			  	   			// When the login type check fails, the long press is still consumed
			  	   			// and no menu opens.
			  	   			if (!DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext())) {
			    	        return true;
			    		}		
			    		Obj obj = childData.get(groupPosition).get(childPosition);
			    		onLongClickCamera(obj);
			  	   		// Returning true consumes the long press, so the view's click
			  	   		// handling on release does not run.
			  	   		return true;
			       }});
		
		}

		/**
		 * Children are selectable so the rows accept taps and long presses.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

}
