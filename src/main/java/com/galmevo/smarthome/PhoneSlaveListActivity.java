/*
 * Displays the devices of one user account, whose handle arrives in the launching intent, as an
 * expandable list grouped by a main type derived from each device's sub type. showAllSlave
 * rebuilds all list state: it reads the account through CLib.UserLookup, keeps one representative
 * device per main type in devs_type, orders them with sortDevType, fills the index-aligned
 * groupData and childData in initGroup, and appends a placeholder group for probed LAN devices not
 * yet in the account. ExpandAdapter reads those shared lists directly, so they must be rebuilt
 * before notifyDataSetChanged. The rebuild runs in onStart and on callback events 4 and 901. Taps
 * open a screen chosen by sub type or explain a login error, and long presses offer deletion or
 * quick configuration.
 */
package com.galmevo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class PhoneSlaveListActivity extends BaseActivity
{
	private int handle = 0;//用户账户handle
	/**
	 * Device array of the account as last read in showAllSlave; CheckUnknowTypeEq and initChild
	 * scan it, and it is replaced wholesale on each rebuild.
	 */
	private DevInfo[] devs;
	private ArrayList<DevInfo> devs_type = new ArrayList<DevInfo>();//保存组
	private ArrayList<DevInfo> groupData = new ArrayList<DevInfo>();//用于存放组的内容
	private ArrayList<List<DevInfo>> childData = new ArrayList<List<DevInfo>>();//用于存放每组的子节点内容
	private ArrayList<Integer> addedItem = new ArrayList<Integer>();//已添加的设备handle
	private ExpandAdapter adapter;
	private UserInfo userInfo;
	// Runs the delayed check of a newly added device; what is still pending is dropped when the
	// screen is destroyed.
	private Handler hand = new Handler();
	/**
	 * Request code for PhoneAddDeviceActivity launches; onActivityResult uses it to schedule the
	 * check of a newly added device.
	 */
	public static final int REFRESH_UI = 0x1;
	@ViewInject(R.id.RelativeLayout_page_equipment_list_no_content)private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_equipment_list_no_content)private TextView text_no_content;
	@ViewInject(R.id.ExpandableListView_page_equipment_list)private ExpandableListView exList_Eqlist;
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)LinearLayout env_lin;
	@ViewInject(R.id.ImageView_page_equipment_list_alert)ImageView alarm_img;
	/**
	 * view_env and rel_banner_bg are bound to the same layout id; the first is only made visible,
	 * and the second is handed to initEnvInfo.
	 */
	@ViewInject(R.id.RelativeLayout_page_equipment_list)private View view_env;
	@ViewInject(R.id.RelativeLayout_page_equipment_list)private RelativeLayout rel_banner_bg;
	/**
	 * Reads the account handle and title flag before initTitle and initView run, because both
	 * build intents or views from them; without extras the handle stays 0 and the title stays
	 * visible.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_equipment_list);
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			handle = extras.getInt("handle", 0);
			ShowTitle = extras.getBoolean("ShowTitle", true);
		}
		// ShowTitle is declared below this method but is an instance field, so it already holds
		// its default of true here.
		setTitleVisibility(ShowTitle);
		setTitle(this.getString(R.string.phone_main_title));
		initTitle();
		initView();
	}
	private boolean ShowTitle = true;
	/**
	 * Builds the overflow menu with four entries and a title add button. Menu clicks are
	 * dispatched by comparing the clicked label against the same string resources, so every label
	 * added to data needs a matching branch in the listener.
	 */
	private void initTitle()
	{
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		MoreMenuData item = new MoreMenuData(R.drawable.set_pwd, getString(R.string.phone_more_modpwd));
		data.add(item);
		item = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		data.add(item);
		item = new MoreMenuData(R.drawable.sys_feedback,  getString(R.string.quik_configer));
		data.add(item);
		item = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
		data.add(item);
		// Each branch starts a screen for the current account handle; only the exit entry also
		// finishes this activity.
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if(item.equals(getString(R.string.phone_more_modpwd)))
				{
					Intent pwdIntent = new Intent();
					Bundle extras = new Bundle();
					extras.putInt("handle", handle);
					pwdIntent.setClass(PhoneSlaveListActivity.this, PhoneChangePwdActivity.class);
					pwdIntent.putExtras(extras);
					startActivity(pwdIntent);
				}
				else if(!item.equals(getString(R.string.phone_more_problems)))
				{
					if(item.equals(getString(R.string.sys_settings_about)))
					{	
						Intent it = new Intent();
						it.putExtra("handle", handle);
						it.setClass(PhoneSlaveListActivity.this, AppAboutActivity.class);
						startActivity(it);
					}
					else if(item.equals(getString(R.string.phone_more_exit)))
					{
						// The username is added only when the account lookup succeeds; otherwise
						// SwitchAccountActivity starts with no extras before this screen finishes.
						Intent it = new Intent(PhoneSlaveListActivity.this,SwitchAccountActivity.class);
						UserInfo user = CLib.UserLookup(handle);
						if(user != null)
						{
							it.putExtra("handle", handle);
							it.putExtra("username", user.username);				
						}
						startActivity(it);
						finish();
					}else if(item.equals(getString(R.string.quik_configer)))
					{
						// Starts quick configuration with a dev_handle of 0, unlike the per-device
						// entries elsewhere, which pass a dev_sn instead.
						Intent it = new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
						Bundle b = new Bundle();
						b.putInt("dev_handle", 0);
						it.putExtras(b);
						startActivity(it);
					}
				}
			}
		});
		// Uses startActivityForResult so that a returned device handle reaches onActivityResult
		// and triggers the delayed configuration prompt.
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				Bundle extras = new Bundle();
				extras.putInt("handle", handle);
				it.setClass(PhoneSlaveListActivity.this, PhoneAddDeviceActivity.class);
				it.putExtras(extras);
				startActivityForResult(it,REFRESH_UI);
			}
		});
	}
	@Override
	protected void onDestroy() {
		hand.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * Rebuilds the list each time the screen becomes visible, so changes made in screens started
	 * from here appear on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showAllSlave();
	}
	/**
	 * onStart runs before onResume, so on first display showAllSlave has already set userInfo and
	 * the banner can be built here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// userInfo stays null when the account lookup fails, and the banner is then left
		// untouched.
		if(userInfo != null)
		{
			initEnvInfo(rel_banner_bg, env_lin,handle,userInfo.username,userInfo.vendor_id);
		}
	}
	/**
	 * Only the adapter is attached here; its lists stay empty until the first showAllSlave call in
	 * onStart.
	 */
	private void initView()
	{
		view_env.setVisibility(View.VISIBLE);
		exList_Eqlist.setDivider(null);
		adapter= new ExpandAdapter(this);
		exList_Eqlist.setAdapter(adapter);
		alarm_img.setVisibility(View.GONE);
	}
	/**
	 * Switches between the list and the empty-state layout; a null title keeps whatever text the
	 * empty view already shows.
	 */
	private void showLayoutNoContent(boolean isShow, String title)
	{
		if(isShow)
		{
			exList_Eqlist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if(title != null)
				text_no_content.setText(title);
		}else
		{
			exList_Eqlist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	/**
	 * Clears all three lists first, then adds a group only for a type that gained at least one
	 * child, keeping groupData and childData at the same indices. Example: with representatives of
	 * main types 0 and 3 and devices only of type 0, one group and one child list are added.
	 */
	private void initGroup()
	{
		groupData.clear();
		childData.clear();
		addedItem.clear();
		// devs_type is never null in the shown code, so only the size check can skip the loop.
		if(devs_type != null && devs_type.size() > 0)
		{
			for(int i = 0; i < devs_type.size(); i ++)
			{
				DevInfo d = devs_type.get(i);
				if(initChild(d) > 0)				
					groupData.add(d);	
			}
		}
	}
	/**
	 * Collects every device of the representative's main type in array order, adds the list to
	 * childData only when it is non-empty, and returns its size so initGroup knows whether to add
	 * the matching group.
	 */
	private int initChild(DevInfo d)
	{
		List<DevInfo> child = new ArrayList<DevInfo>();
		if(devs != null)
		{
			for(int i = 0; i < devs.length; i ++)	
			{
				DevInfo e_dev = devs[i];
				// Main types are compared, not sub types, so sub types 0, 6 and 9 all land in the
				// same child list.
				if(d.main_type == e_dev.main_type)
				{
					addedItem.add(e_dev.handle);
					child.add(e_dev);
				}
			}
		}
		// Skipping an empty list here is what keeps childData aligned with groupData, which
		// initGroup extends only when the returned size is positive.
		if(child.size() > 0)
			childData.add(child);
		return child.size();
	}
	
	/**
	 * Full rebuild of the list state; it must finish before notifyDataSetChanged, since the
	 * adapter reads groupData and childData directly.
	 */
	private void showAllSlave()
	{
		// Remembers the groups the user had collapsed, by their representative device, before the
		// lists are replaced, so their state can be restored afterwards.
		neededCollapseGroup.clear();
		// getGroupCount also toggles the empty-state layout as a side effect, so calling it here
		// can change view visibility.
		for(int i = 0; i < adapter.getGroupCount(); i ++)
		{
			if(!exList_Eqlist.isGroupExpanded(i))
			{
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		// On a failed lookup the old lists and userInfo are left as they were; only an error is
		// logged.
		userInfo = CLib.UserLookup(handle);
		if(userInfo != null)
		{
			// Rebuilt from the first device of each main type; the first occurrence in array order
			// becomes that group's representative.
			if(devs_type != null)
				devs_type.clear();
			devs = userInfo.dev;
			if(devs != null)
			{
				for(int i = 0; i < devs.length; i ++)
				{
					DevInfo e_dev = devs[i];
					boolean is_same = false;
					// main_type is written back onto the device objects from the account, so later
					// comparisons in initChild and the adapter rely on this step having run first.
					e_dev.main_type = setDevMainType(e_dev.sub_type);
					for(int j = 0; j < devs_type.size(); j ++)
					{
						DevInfo t_dev = devs_type.get(j);
						if(e_dev.main_type == t_dev.main_type)
						{
							is_same = true;
							break;
						}
					}
					// A device whose main type is already present is not added again, so devs_type
					// ends with exactly one entry per distinct main type.
					if(!is_same)
					{
						devs_type.add(e_dev);
					}
				}
			// Reorders the representatives and also filters them: main types outside the six
			// listed in sortDevType are left out, and their devices get no group.
			devs_type = sortDevType();
			// initGroup must run before CheckUnknowTypeEq, because the latter appends its
			// placeholder group after the real ones, at the last index of both lists.
			initGroup();
			// Runs only when devs is non-null, which the device loop in CheckUnknowTypeEq depends
			// on.
			CheckUnknowTypeEq();
			// Groups whose representative handle matches one remembered earlier are collapsed; all
			// others, including new groups, are expanded.
			for(int i = 0; i < adapter.getGroupCount(); i ++)
			{
                boolean neededCollapse = false;
				for(int j = 0; j < neededCollapseGroup.size(); j ++)
				{
					// Matching is by handle of the representative device, so if a different device
					// becomes the first of its type the group reopens expanded.
					if(neededCollapseGroup.get(j).handle == groupData.get(i).handle)
					{
						neededCollapse = true;
						break;
					}
				}
				if(neededCollapse)
				{
					exList_Eqlist.collapseGroup(i);
				}
				else
				{
					exList_Eqlist.expandGroup(i);
				}
			}
			// Redraws rows with the rebuilt lists; the expand and collapse calls above already
			// used the new group count.
			adapter.notifyDataSetChanged();
		}
			else
			{
				Log.Activity.e("--phonesalve user devs == null");
			}
		}
		else
		{
			Log.Activity.e("--phonesalve user == null");
		}
	}
	/**
	 * Maps a sub type to its group key. Traced: sub type 6 gives 0, 50 gives 12288, 2 gives 2, 32
	 * gives 32, and 20 fails isUnkownType's ranges and gives 8192.
	 */
	private int setDevMainType(int sub_type)
	{
		// Known sub types that no case below changes keep their own value as main type, as sub
		// types 1, 3 and 8 do.
		int main_type = sub_type;
		if(isUnkownType(sub_type))//如果是未知类型
		{
			main_type = 8192;
		}
		else
		{
			// Sub types 0, 6 and 9 share group key 0, and getDevtypeName's case 0 supplies that
			// group's title.
			switch(sub_type)
			{
			case 0:
			case 6:
			case 9:
				main_type = 0;
				break;
			default:
				// The range 48 to 52 shares group key 12288; sub type 51 also has its own page in
				// gotoPageByType.
				if(sub_type >= 48 && sub_type <= 52)
				{
					main_type = 12288;
				}
				break;
			}
		}
		return main_type;
	}
	
	/**
	 * Known sub types are 0 to 9, 48 to 52 and 32; any other value, negatives included, counts as
	 * unknown.
	 */
	private boolean isUnkownType(int sub_type)
	{
		boolean is_unkown = true;
		if((sub_type >= 0 && sub_type <= 9)
				|| (sub_type >= 48 && sub_type <= 52)
				|| (sub_type == 32))
		{
			is_unkown = false;
		}
		return is_unkown;
	}
	
    /**
     * Builds a new list by appending representatives in the fixed order 0, 3, 1, 8, 12288, 8192,
     * which becomes the on-screen group order. Example: representatives with main types 12288, 0
     * and 3 come out as 0, 3, 12288.
     */
    public ArrayList<DevInfo> sortDevType() {  
    	ArrayList<DevInfo> temp_devs_type=new ArrayList<DevInfo>();
 
    	temp_devs_type=AddSortDevType( temp_devs_type,0);
    	temp_devs_type=AddSortDevType( temp_devs_type,3);
    	temp_devs_type=AddSortDevType( temp_devs_type,1);
    	temp_devs_type=AddSortDevType( temp_devs_type,8);
    	temp_devs_type=AddSortDevType( temp_devs_type,12288);
    	temp_devs_type=AddSortDevType( temp_devs_type,8192);

      return temp_devs_type;  
    }  
        
    /**
     * Appends every entry of devs_type that has the given main type and returns the same list it
     * was passed; with one representative per type it adds at most one entry.
     */
    public ArrayList<DevInfo> AddSortDevType( ArrayList<DevInfo> temp_devs_type,int main_type){
         for(int i=0;i<devs_type.size();i++)
         {
        	 DevInfo dev_type=devs_type.get(i);
        	 
        	 if(dev_type.main_type==main_type)
        	 {
        		 temp_devs_type.add(dev_type);
        	 }
         }
         return temp_devs_type;
    }  
    
	/**
	 * Adds a group of placeholder entries for devices from the LAN probe list whose serial is not
	 * in the account and whose run mode is master or independent. Placeholders use sub type and
	 * main type 4096, which the adapter and click handlers treat as not-yet-added devices.
	 */
	private void CheckUnknowTypeEq()
	{
        List<DevInfo> unknow_child = new ArrayList<DevInfo>();
		// A null probe list leaves unknow_child empty, so no placeholder group is added.
		LanDevInfo[] lan_dev = CLib.ClGetProbeList();
		if(lan_dev != null)
		{	
			for(int i = 0; i < lan_dev.length; i ++)	
			{
				LanDevInfo laninfo = lan_dev[i];
				boolean is_found = false;
				// devs is non-null here because the only caller, showAllSlave, reaches this method
				// inside its devs null check.
				for(int j = 0; j < devs.length; j ++)
				{
					DevInfo dev = devs[j];
					if(laninfo.dev_sn == dev.sn)
					{
						is_found = true;
						break;
					}	
				}
				// A probed device already in the account, or in another run mode, is skipped.
				if(!is_found	
				&& (laninfo.dev_run_mode == DevInfo.DR_MODE_MASTER
				|| laninfo.dev_run_mode == DevInfo.DR_MODE_INDPD))
				{
					// The probed device type is kept in lan_dev_subtype, which the child row uses
					// for its type name and image, while sub_type marks it as a placeholder.
					DevInfo scan_dev = new DevInfo();
					scan_dev.sub_type = 4096;
					scan_dev.main_type = scan_dev.sub_type;
					scan_dev.lan_dev_subtype = laninfo.dev_type;
					scan_dev.sn = laninfo.dev_sn;
					unknow_child.add(scan_dev);
				}
			}
		}
		// The placeholder group is added to groupData and childData together, keeping both lists
		// index-aligned; getDevtypeName maps its main type 4096 to the LAN scan title.
		if(unknow_child.size() > 0)
		{
			DevInfo dev = new DevInfo();
			dev.sub_type = 4096;
			dev.main_type = dev.sub_type;
			groupData.add(dev);	
			childData.add(unknow_child);
		}
	}
	
	/**
	 * Asks for a new password and passes it to CLib.ClUserModifyLogin for the device; with empty
	 * input a hint is shown and the dialog stays open.
	 */
	private void showModPwdDialog(final DevInfo dev)
	{
		final EditText edit_pwd = new EditText(this);
		new CustomDialog(this).setTitle(getString(R.string.info_phone_input_pwd)).setView(edit_pwd)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				String new_pwd = edit_pwd.getText().toString();
				// getText().toString() returns non-null for an EditText, so the length check
				// decides.
				if(new_pwd != null && new_pwd.length() > 0)
				{
					CLib.ClUserModifyLogin(dev.handle, edit_pwd.getText().toString(), 1);
					dialog.dismiss();
				}else
				{
					AlertToast.showAlert(PhoneSlaveListActivity.this, PhoneSlaveListActivity.this.getString(R.string.sys_settings_pwd_desp));
				}	
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	/**
	 * Turns a device's last login error into UI: codes 1 and 2 show a toast, 3 asks for a new
	 * password, 5 offers a binding request, and 6 reports that binding is full. Any other code
	 * shows nothing.
	 */
	private void showErrAlert(final DevInfo dev, int errNo)
	{
		switch(errNo)
		{
		case 1://SN错误
			AlertToast.showAlert(this, getString(R.string.info_login_wrongsn));
			break;
		case 2://昵称错误
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickname));
			break;
		case 3://密码错误
			showModPwdDialog(dev);
			break;
		case 5://绑定错误
			CustomDialog bindApplyDialog = new CustomDialog(this);
			bindApplyDialog.setTitle(getString(R.string.unbind_phone));
			bindApplyDialog.setMessage(getString(R.string.bind_tip));
			bindApplyDialog.setPositiveButton(getString(R.string.bind_apply),
					new CustomDialogInterface.OnClickListener() {

				@Override
				public void onClick(CustomDialogInterface dialog,
						int which, CharSequence item) {

					Intent it = new Intent(PhoneSlaveListActivity.this,
							BindPhoneApplytActivity.class);
					it.putExtra("handle", dev.handle);
					it.putExtra("login_type", DevInfo.LT_UNBIND);
					it.putExtra("is_login", true);
					it.putExtra("is_phone", true);
					startActivity(it);

				}
			});
			bindApplyDialog.setNegativeButton(getString(R.string.common_cancle), null).show();
			break;
		case 6://绑定满
			CustomDialog bindFullDialog = new CustomDialog(this);//绑定用户数已满
			bindFullDialog.setTitle(getString(R.string.sys_dev_bind_full));
			bindFullDialog.setMessage(getString(R.string.bind_full));
			bindFullDialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

				@Override
				public void onClick(CustomDialogInterface dialog, int which,
						CharSequence item) {
					dialog.dismiss();
					
				}
			}).show();
			break;
		}
	}
	/**
	 * Chooses the action for a tapped row: placeholders start the add screen with the serial
	 * prefilled, online devices open their page, offline devices with an error code go to
	 * showErrAlert, and offline devices without one get an offline toast.
	 */
	private void onClickDev(DevInfo dev)
	{
		if(dev != null)
		{
			// Placeholders are checked first because they are freshly built objects whose
			// is_online and last_err were never set from an account device.
			if(dev.sub_type == 4096)
			{
				Intent it = new Intent();
				Bundle extras = new Bundle();
				extras.putInt("handle", handle);
				extras.putString("scansn",MyUtils.FormatSn(dev.sn));
				it.setClass(PhoneSlaveListActivity.this, PhoneAddDeviceActivity.class);
				it.putExtras(extras);
				startActivityForResult(it,REFRESH_UI);
			}else	if(dev.is_online)
			{
					gotoPageByType(dev);  
			}
			else
			{
				// A non-zero code that showErrAlert does not handle shows nothing, since the
				// offline toast is reached only for code 0.
				int errNo = dev.last_err;
				if(errNo != 0)
				{
					showErrAlert(dev, errNo);
				}else
				{
					AlertToast.showAlert(this, getString(R.string.sys_dev_offline));
				}
			}
		}
	}
	/**
	 * Opens the page for a device chosen by sub type; sub types without a case, and 0, 6 and 9, go
	 * to MainPageActivity with the device handle. Sub type 3 branches on online state and infrared
	 * support, and sub type 8 needs an attached Slave.
	 */
	public void gotoPageByType(final DevInfo dev)
	{	if(dev != null)
		{
			// This local handle shadows the account handle field, so every page launched below
			// receives the device handle.
			int handle = dev.handle;
			Intent intent = new Intent();//启动一个新的activity
			Bundle extras = new Bundle();
			switch(dev.sub_type)
			{
			case 0:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(PhoneSlaveListActivity.this, MainPageActivity.class);
				startActivity(intent);
				break;
			case 1:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(PhoneSlaveListActivity.this, IRTabActivity.class);
				startActivity(intent);
				break;
			// onClickDev calls this method only for online devices, so the offline prompt below is
			// reached only from other callers that pass an offline device.
			case 3:
				if(dev.is_online)
				{
					if(dev.has_ir)
					{
						extras.putInt("handle", handle);
						intent.putExtras(extras);
						intent.setClass(PhoneSlaveListActivity.this, Video003YTabActivity.class);
						startActivity(intent);	
					}
					else
					{
						extras.putInt("handle", handle);
						extras.putBoolean("isHostCamera", true);
						intent.putExtras(extras);
						intent.setClass(PhoneSlaveListActivity.this, CameraListActivity.class);
						startActivity(intent);	
					}
				}
				else
				{

					CustomDialog m_dialog = new CustomDialog(this);
					m_dialog.setTitle(getString(R.string.quik_add_suc));
					m_dialog.setMessage(getString(R.string.quik_add_config_tip));
					m_dialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener()
					{
						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
						{
							Intent it = new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
							Bundle b = new Bundle();
							b.putLong("dev_sn", dev.sn);
							it.putExtras(b);
							startActivity(it);
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener()
					{
						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
						{
							dialog.dismiss();
						}
					}).show();						
				}
				break;
			case 6:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(PhoneSlaveListActivity.this, MainPageActivity.class);
				startActivity(intent);
				break;
			// Passes the attached Slave's handle as handle and the device handle as dev_handle;
			// without a first Slave in objs nothing is started.
			case 8:
				Slave plug = new Slave();
				// The new Slave created above is only a default, replaced when objs holds an
				// entry; the checks guard against a null or empty array and a null first element.
				if(dev.objs != null && dev.objs.length > 0 && dev.objs[0] != null)
				{
					plug = (Slave)dev.objs[0];
					int plug_handle = plug.handle;
					extras.putInt("dev_handle", dev.handle);
					extras.putInt("handle", plug_handle);         
					extras.putString("name", plug.name);
					intent.putExtras(extras);
					intent.setClass(PhoneSlaveListActivity.this, PlugInforActivity.class);
					startActivity(intent);
				}
				break;
			case 9:
				extras.putInt("handle", handle);         
				intent.putExtras(extras);
				intent.setClass(PhoneSlaveListActivity.this, MainPageActivity.class);
				startActivity(intent);
				break;
			case 51:
				extras.putInt("handle", handle);         
				intent.putExtras(extras);				
				 intent.setClass(PhoneSlaveListActivity.this,AppliAirCleanerActivity.class);
				startActivity(intent);
				break;
			default:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(PhoneSlaveListActivity.this, MainPageActivity.class);
				startActivity(intent);
				break;
			}
		}
	}
	/**
	 * Offers actions on a long press: sub type 3 devices that are offline also get a quick
	 * configuration entry, and all devices get delete. As in the menu, the clicked label is
	 * compared with the same string resources.
	 */
	private void onLongClickDev(final DevInfo dev)
	{
		if(dev != null)
		{
			String[] items;
			// The branches differ only for offline sub type 3 devices; every other device gets the
			// single delete item.
			if(dev.sub_type == 3 && dev.is_online)
			{
				items = new String[]{getString(R.string.common_del_dev),};
			}
			else if(dev.sub_type == 3)
			{
			 items = new String[]{
						getString(R.string.quik_configer),		
						getString(R.string.common_del_dev),					
				};					
			}
			else
				items = new String[]{
					getString(R.string.common_del_dev),	
			};						
			
			new CustomDialog(this).setTitle(dev.getShowNickorName()).setCancelable(true).setItems(items
					, new CustomDialogInterface.OnClickListener() {
						
						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
							if(item.equals(getString(R.string.common_del_dev)))
							{
								showDelDialog(dev);
							}	
							else if(item.equals(getString(R.string.quik_configer)))
							{
								Intent it = new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
								Bundle b = new Bundle();
								b.putLong("dev_sn", dev.sn);
								it.putExtras(b);
								startActivity(it);
							}
							dialog.dismiss();
						}
					}).show();
		}
	}
	/**
	 * Confirms and then asks the library to remove the device; the list is not rebuilt here, so
	 * the row disappears only on a later showAllSlave call.
	 */
	private void showDelDialog(final DevInfo dev)
	{
		new CustomDialog(this).setMessage(getString(R.string.common_del_dev_sure)).setTitle(dev.getShowNickorName()).setCancelable(true)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				CLib.ClUserDelDev(dev.handle);
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	/**
	 * Returns the group or type title for a main type, or for a LAN sub type on placeholder rows;
	 * values without a case fall back to the unknown-type string, which covers group key 8192.
	 */
	private String getDevtypeName(int type)
	{
		String devtypeName = getString(R.string.slave_unkown_type);
		switch(type){
		case 0:
			devtypeName = getString(R.string.slave_007);
			break;
		case 1:
			devtypeName = getString(R.string.slave_001);
			break;
		case 3:
			devtypeName = getString(R.string.slave_003);
			break;
		case 6:
			devtypeName = getString(R.string.slave_006);
			break;
		case 8:
			devtypeName = getString(R.string.slave_008);
			break;
		case 9:
			devtypeName = getString(R.string.slave_807);
			break;
		case 4096:
			devtypeName = getString(R.string.slave_lan_scan);
			break;
		case 12288:
			devtypeName = getString(R.string.slave_ia);
			break;
		default:
			break;
		}
		return devtypeName;
	}
	/**
	 * Caches a child row's views; ViewUtils.inject fills the annotated fields from the inflated
	 * layout once, and the holder is stored in the view tag for reuse.
	 */
	private class ChildViewHolder{
		@ViewInject(R.id.img_list_defualt)ImageView img;
		@ViewInject(R.id.rel_list_defualt) View bar;
		@ViewInject(R.id.txt_list_defualt_desp1) TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2) TextView txt_desp_line2;
		@ViewInject(R.id.txt_list_defualt_desp3) TextView txt_desp_line3;
		@ViewInject(R.id.checkbox_switch) TextView checkbox_switch;
	}
	/**
	 * Holds a group row's title and arrow image, injected once per inflated row like
	 * ChildViewHolder.
	 */
	private class GroupViewHolder{
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)View bar;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)TextView title;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)ImageView image_right_arrow;
	}
	/**
	 * Filled at the start of each showAllSlave call and read only within that same call.
	 */
	private ArrayList<DevInfo> neededCollapseGroup = new ArrayList<DevInfo>();
	/**
	 * Adapter over groupData and childData; it keeps no copies, so every call reads the lists as
	 * showAllSlave last left them.
	 */
	public class ExpandAdapter extends	BaseExpandableListAdapter{
		private Context mContext;
		public ExpandAdapter(Context ctx){
			mContext = ctx;
		}
		/**
		 * Also switches the empty-state layout on every call, so the empty view follows the group
		 * count wherever the list asks for it.
		 */
		public int getGroupCount() {
			if(groupData.size() == 0)
			{
				showLayoutNoContent(true,getString(R.string.phone_no_device));
			}else
			{
				showLayoutNoContent(false,getString(R.string.phone_no_device));
			}
			return groupData.size();
		}

		/**
		 * Assumes childData has an entry at every group index, which initGroup and
		 * CheckUnknowTypeEq keep by adding to both lists together.
		 */
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		public DevInfo getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		public DevInfo getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are positions and hasStableIds returns false, so the list does not track rows across
		 * rebuilds.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Titles the group from its representative's main type and swaps the arrow to match the
		 * expanded state.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null){
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView,mContext);
				convertView.setTag(holder);
			}else{
				holder = (GroupViewHolder) convertView.getTag();
			}
			DevInfo dev = groupData.get(groupPosition);
			holder.title.setText(getDevtypeName(dev.main_type));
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
		 * Fills a child row: placeholders show serial, LAN type name and type image, while account
		 * devices show nickname or serial, a state line from the login flags and error code, and
		 * an image.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if(convertView == null){
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView,mContext);
				convertView.setTag(holder);
			}else{
				holder = (ChildViewHolder) convertView.getTag();
			}	
			DevInfo dev_child = childData.get(groupPosition).get(childPosition);
			// Recycled rows may come from a branch that hid or recolored lines, so color and
			// visibility are reset before filling.
			holder.txt_desp_line1.setTextColor(getResources().getColor(R.color.main_color));
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			// Placeholders have no login state, so the third line is hidden and the LAN sub type
			// picks both the type name and the image.
			if(dev_child.sub_type == 4096)
			{
				holder.txt_desp_line3.setVisibility(View.GONE);
				holder.txt_desp_line1.setText(getString(R.string.sys_dev_sn) +MyUtils.formatSnShow(dev_child.sn));
	            holder.txt_desp_line2.setText(getString(R.string.slave_type) + getDevtypeName(dev_child.lan_dev_subtype));
				bitmapUtils.display(holder.img, DevInfo.getDevImg(dev_child.lan_dev_subtype));
			}else{
				holder.txt_desp_line3.setVisibility(View.VISIBLE);
				if(dev_child.nickname.equals(""))
				{
					holder.txt_desp_line1.setText(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(dev_child.sn));
					holder.txt_desp_line2.setVisibility(View.GONE);
				}
				else
				{
					holder.txt_desp_line1.setText(getString(R.string.sys_dev_nickname)+dev_child.nickname);
			        holder.txt_desp_line2.setText(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(dev_child.sn));
				}
				// is_online takes precedence over is_login, and last_err is read only when both
				// are false; unlisted codes, 0 included, show the logging-in text.
				String login_str;
				if(dev_child.is_online){
					login_str = getString(R.string.sys_dev_state) 
					+ getString(R.string.sys_dev_state_online);
				}else if(dev_child.is_login){
					login_str = getString(R.string.sys_dev_state) 
					+ getString(R.string.sys_dev_state_offline);
				}else{
					switch(dev_child.last_err){
					case 1:
						login_str = getString(R.string.sys_dev_state)  
						+ getString(R.string.sys_dev_err_sn); 
						break;
					case 2:
						login_str = getString(R.string.sys_dev_state)   
						+ getString(R.string.sys_dev_err_nikname);
						break;
					case 3:
						login_str = getString(R.string.sys_dev_state)  
						+ getString(R.string.sys_dev_err_pwd);
						break;
					case 5:
						login_str = getString(R.string.sys_dev_state) 
						+ getString(R.string.sys_dev_bindness);
						break;
					case 6:
						login_str = getString(R.string.sys_dev_state)
						+ getString(R.string.sys_dev_bind_full);
						break;
					case 8:
						login_str = getString(R.string.sys_dev_state) 
						+ getString(R.string.sys_dev_net_err);
						break;
					case 9:
						login_str = getString(R.string.sys_dev_state) 
						+ getString(R.string.sys_dev_server_busy);
						break;
					default:
						login_str = getString(R.string.sys_dev_state) 
						+ getString(R.string.sys_dev_state_logining);
					}
				}
				holder.txt_desp_line3.setText(login_str);
				// Online sub type 3 devices show the last image stored for their first Slave when
				// Slave.getLastImgPath gives a non-empty path; every other case shows the type
				// image.
				if(dev_child.is_online && dev_child.sub_type == 3)
				{
					if(dev_child.objs != null){
						Slave slave = (Slave)dev_child.objs[0];
						String path = Slave.getLastImgPath(getApplicationContext(), 
													slave.handle, slave.sn);
						if(path != null && !path.equals(""))
						{
							bitmapUtils.display(holder.img, path);
						}else 
						{
							bitmapUtils.display(holder.img, DevInfo.getDevImg(dev_child.sub_type));
						}
					}else 
					{
						bitmapUtils.display(holder.img, DevInfo.getDevImg(dev_child.sub_type));
					}
				}else
				{
					bitmapUtils.display(holder.img, DevInfo.getDevImg(dev_child.sub_type));
				}
			}
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}
		
		/**
		 * Listeners are replaced on each bind with the row's current positions, and the device is
		 * looked up when the row is pressed, so a rebuild in between yields whatever device then
		 * sits at those positions.
		 */
		private void addChildListener(ChildViewHolder holder, final int groupPosition, final int childPosition)
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// childData is read at click time, so a tap after a rebuild acts on the
					// current list.
					DevInfo dev = childData.get(groupPosition).get(childPosition);
					    onClickDev(dev);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					DevInfo dev = childData.get(groupPosition).get(childPosition);
					
					if(dev != null && dev.sub_type != 4096){
							onLongClickDev(dev);
							return true;
					}					
					// Placeholders leave the long press unconsumed, so the framework also
					// delivers a click on release.
					return false;	
					
				}
			});

	  	}
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Handles only REFRESH_UI and acts whenever data comes back, whatever resultCode is; the
	 * returned dev_handle defaults to 0 when absent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case REFRESH_UI:			
			// Waits 5000 ms before looking up the device, and the Handler drops this task if the
			// screen is destroyed first.
			if(data != null){
				final int dev_handle = data.getExtras().getInt("dev_handle",0);
				Log.CLib.i(String.format("收到设备handle , dev_handle=%d",dev_handle));
				
				// Posted on the main-thread Handler created with the activity, so the dialog is
				// built on the UI thread.
				hand.postDelayed(new Runnable() {
					@Override
					public void run() 
					{
						final DevInfo dev = CLib.DevLookup(dev_handle);
 
						if(dev != null){
						// Only an added sub type 3 device that is still offline after the delay
						// gets the quick configuration prompt; other devices, or a failed lookup,
						// show nothing.
						if(dev.sub_type == 3 && !dev.is_online)
                        {
                              CustomDialog m_dialog = new CustomDialog(PhoneSlaveListActivity.this);
       						   m_dialog.setTitle(getString(R.string.quik_add_suc));
       						   m_dialog.setMessage(getString(R.string.quik_add_config_tip));
       						   m_dialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener()
       						   {

       								@Override
       								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
       								{
       									Intent it = new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
       								    Bundle b = new Bundle();
       								    b.putLong("dev_sn", dev.sn);
       								    it.putExtras(b);
       								    startActivity(it);
       							        dialog.dismiss();
       					 
       								}
       						   }).setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener()
       						   {

       								@Override
       								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
       								{
       									dialog.dismiss();
       								}
       						   }).show();
						     	
                         }
						}
					}
				}, 5000);
				
			}
			break;
		}
	}
	/**
	 * Library callbacks: after the base handling, event 30 rebuilds the environment banner once
	 * userInfo is known, and events 4 and 901 rebuild the device list.
	 */
	@Override
	public void CallbackHandler(int event,int obj_handle,int callback_handle){
		super.CallbackHandler(event, obj_handle, callback_handle);
		switch(event){
		// Needs userInfo from an earlier successful showAllSlave, because the banner uses its
		// username and vendor id.
		case 30:	
			if(userInfo != null)
			{
				initEnvInfo(rel_banner_bg, env_lin,handle,userInfo.username,userInfo.vendor_id);
			}
			break;
		// Both events trigger the full rebuild, which also restores collapsed groups by
		// representative handle.
		case 4:
            showAllSlave();
			break;
		case 901:
			showAllSlave();
			break;

		}
	}
}
