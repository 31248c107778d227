/*
 * Builds the main screen for one account: a three-tab host, a "more" menu that opens other
 * activities, and a title add-button whose action depends on the current tab. The account handle
 * comes from the intent extras, and every device lookup goes through CLib.DevLookup with it. The
 * dev field is re-read through initData before most decisions, so menu clicks and tab changes see
 * current device state. Tabs use their localized titles as tags, so the tab listener,
 * onPageTableChanged and the add-button handler all route by comparing against getString results.
 * Library callbacks either refresh dev or show the pending bind-phone requests.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class MainPageActivity extends BaseTabActivity{
	
	/**
	 * The intent extras, or an empty bundle when the intent carries none; copied into every tab
	 * intent, so tab activities receive "handle" and the "ShowTitle" flag set in onCreate.
	 */
	Bundle Extras;
	/**
	 * Stays 0 when the intent has no extras; used as the key for DevLookup and UserLookup and
	 * forwarded as the "handle" extra to every activity started here.
	 */
	int handle; //账号的实例
	/**
	 * Cached DevLookup result; may be null, in which case menu items and the add button that need
	 * it either do nothing or show a toast.
	 */
	DevInfo dev = null;
	
	/**
	 * Gates showBindTips; the shown code only reads it, so it stays true.
	 */
	boolean bind_tip = true;
	
	/**
	 * These three titles are also the tab tags, which MyTabChangedListener compares against tabId
	 * to decide which indicator to highlight.
	 */
	private String title1;      //第一个
	private String title2;      //第二个
	private String title3;      //第三个
	
	/**
	 * Hold the injected line image and title text of each tab indicator, restyled whenever the
	 * selected tab changes.
	 */
	private TabwidgetHolder tvTab1;
	private TabwidgetHolder tvTab2;
	private TabwidgetHolder tvTab3;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		// getExtras returns null for an intent without extras; the empty bundle lets the
		// putBoolean below and the putExtras calls in initPage run without a null check.
		Extras = getIntent().getExtras();
		if (Extras == null) {
			Extras = new Bundle();
		} else {
			handle = Extras.getInt("handle", 0);
		}
		
		dev = CLib.DevLookup(handle);
		// Must be set before initPage, because initPage copies Extras into each tab intent at that
		// moment.
		Extras.putBoolean("ShowTitle", false);
		// initTitle adds the add button unconditionally, then initPage calls onPageTableChanged,
		// which clears it and re-adds it only if the first tab allows adding, so this order
		// decides the initial button state.
		initTitle();
		initPage();
		
		if(dev != null){
			this.setTitle(dev.getShowNickorName());
			//查询用户绑定请求
			if(dev.login_type == DevInfo.LT_BIND){
				// Event 20 in CallbackHandler calls showBindTips, which reads the request list for
				// this handle.
				CLib.ClUserBindPhoneRequestQuery(handle);
			}
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the title follows the device's current
		// display name after returning from other screens.
		initData();
	}
	
	/**
	 * Re-reads dev by handle; when the lookup returns null, dev becomes null and the title is left
	 * as it was.
	 */
	public void initData(){
		dev = CLib.DevLookup(handle);
		if(dev != null){
			this.setTitle(dev.getShowNickorName());
		}
	}
	
	/**
	 * Menu order is fixed: gateway entry, my device, two entries from the custom-function list (or
	 * safe and area by default), then custom functions, alarm contacts, security guard, settings,
	 * about, and a final exit entry.
	 */
	private void initTitle(){
		UserInfo user = CLib.UserLookup(handle);
		
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		
		String gateway_info = getString(R.string.control_center);
		if(dev != null){
			// The gateway label depends on sub_type, so the click handler recognises it through
			// SlaveStatInfo.is_gateway_title rather than by comparing to a single string.
			gateway_info = SlaveStatInfo.getDevInfoTitle(this, dev.sub_type);
		}
		
		MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center,gateway_info);
		data.add(MenuData);
		
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.fun_dev_color_blue,getString(R.string.my_device));
		data.add(MenuData1);
		
		String []classes = Config.getInstance(MainPageActivity.this).getSystemDiy();
		// Only a list of exactly five entries is used; initPage turns positions 0 to 2 into tabs
		// and positions 3 and 4 become menu items here, e.g. entries 3 and 4 naming
		// SceneListActivity and AreaActivity add Scene and Area items.
		if (classes != null && classes.length == 5) {
			for(int i = 3;i < 5;i++){
				String cls = classes[i];
				if (cls.equals(EquipmentListActivity.class.getName())) {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_eq_color,getString(R.string.tab_equipment));
					data.add(MenuData2);
				}else if (cls.equals(CameraListActivity.class.getName())) {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_video_color,getString(R.string.tab_camera));
					data.add(MenuData2);
				}else if (cls.equals(SceneListActivity.class.getName())) {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_scene_color,getString(R.string.tab_scene));
					data.add(MenuData2);
				}else if (cls.equals(AlarmLogDetailListActivity.class.getName())) {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_safe_color,getString(R.string.tab_safe));
					data.add(MenuData2);
				}else if (cls.equals(AreaActivity.class.getName())) {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.sys_area,getString(R.string.tab_area));
					data.add(MenuData2);
				}else {
					MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_eq_color,getString(R.string.tab_equipment));
					data.add(MenuData2);
				}
				
			}
			
		}else {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_safe_color,getString(R.string.tab_safe));
			data.add(MenuData2);
			
			MoreMenuData MenuData3 = new MoreMenuData(R.drawable.sys_area,getString(R.string.tab_area));
			data.add(MenuData3);
			
		}
		
		MoreMenuData MenuData2 = new MoreMenuData(R.drawable.sys_add_open,getString(R.string.sys_settings_diy));
		data.add(MenuData2);
		
		MoreMenuData MenuData3 = new MoreMenuData(R.drawable.fun_sys_user,getString(R.string.alarm_phone_management));
		data.add(MenuData3);
		
		MoreMenuData MenuData4 = new MoreMenuData(R.drawable.sys_bind_phone,getString(R.string.more_secrety));
		data.add(MenuData4);
		
		MoreMenuData MenuData5 = new MoreMenuData(R.drawable.fun_set_color,getString(R.string.system_settings));
		data.add(MenuData5);
		
		MoreMenuData MenuData6 = new MoreMenuData(R.drawable.sys_us,getString(R.string.sys_settings_about));
		data.add(MenuData6);
		
		// Phone users get the phone_main_title entry, which only finishes this activity; other
		// users get phone_more_exit, which goes to SwitchAccountActivity.
		if(user != null && user.is_phone_user){
			MoreMenuData MenuData7 = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_main_title));
			data.add(MenuData7);
		}else {
			MoreMenuData MenuData7 = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_more_exit));
			data.add(MenuData7);
		}
		
		// Routing is by the clicked item's text, so every branch must compare against the same
		// string resource used when the item was added; changing a label in only one place leaves
		// that item doing nothing.
		setMoreMenu(true,data,new CustomDialogInterface.OnClickListener(){

			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				
				//每次点击item更新一下当前主账号信息
				initData();
				
				if(SlaveStatInfo.is_gateway_title(MainPageActivity.this,item)){
					//控制中心
					if(dev != null){
						Slave slave_host = null;
						// The host device is the element of objs at idx_slave; when objs is null
						// the host stays null and the offline toast is shown.
						if(dev.objs != null)
							slave_host = (Slave) dev.objs[dev.idx_slave];
						// Only a host whose status equals 2 opens DevInfoActivity with its handle,
						// sn, name and type; any other status shows the offline toast.
						if (slave_host != null && slave_host.status == 2) {
							Intent it = new Intent(MainPageActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", slave_host.dev_type);
							startActivity(it);
						}else {
							AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.sys_dev_offline));
						}
					}
				}else if(item.equals(getString(R.string.my_device))){
					//我的设备
					if(dev != null){
						// With no slaves, e.g. num_slave 0, the device list is not opened and a
						// "no slave" toast is shown instead.
						if(dev.num_slave > 0){
							Intent it = new Intent(MainPageActivity.this, PlugtListActivity.class);
							it.putExtra("handle", handle);
							startActivity(it);
						}else {
							AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.slave_no_slave));
						}
					}
				}else if(item.equals(getString(R.string.my_health))){
					//我的健康: 不做处理
				}else if(item.equals(getString(R.string.tab_equipment))){
					//设备
					Intent it = new Intent(MainPageActivity.this,
		    				EquipmentListActivity.class);
    				it.putExtra("handle", handle);
		    		startActivity(it);
					
				}else if(item.equals(getString(R.string.tab_camera))){
					//摄像头
					Intent it = new Intent(MainPageActivity.this,
		    				CameraListActivity.class);
    				it.putExtra("handle", handle);
		    		startActivity(it);
					
				}else if(item.equals(getString(R.string.tab_scene))){
					//场景
					Intent it = new Intent(MainPageActivity.this,
    					SceneListActivity.class);
    					it.putExtra("handle", handle);
    					startActivity(it);
				}else if(item.equals(getString(R.string.tab_safe))){
					//安防日志
					Intent it = new Intent(MainPageActivity.this,
							AlarmLogDetailListActivity.class);
    				it.putExtra("handle", handle);
		    		startActivity(it);
				}else if(item.equals(getString(R.string.alarm_phone_management))){
					//报警联系人管理
					Intent it = new Intent(MainPageActivity.this,
							AlarmPhoneManagementActivity.class);
					it.putExtra("handle", handle);
		    		startActivity(it);
				}else if(item.equals(getString(R.string.more_secrety))){
					//安全守护
					dev = CLib.DevLookup(handle);
					if (dev != null) {
		             	int login_type = dev.login_type;
		             	int net_type = dev.net_type;
		             	// The offline check comes first, so an offline device never reaches the
		             	// login-type branches below.
		             	if (net_type == DevInfo.NT_DEVICE_OFFLINE ) {
		             		AlertToast.showAlert(MainPageActivity.this,getString(R.string.sys_dev_off_line));
		             		return;
		             	}
		             	Log.BindPhone.i(String.format("登陆类型： login_type=%d, net_type=%d", login_type,dev.net_type));
        	 			// LT_UNBIND and LT_NORMAL both open the tip screen with login_type passed
        	 			// along; LT_BIND opens the bound-phone tabs; any other login type does
        	 			// nothing.
        	 			if (login_type == DevInfo.LT_UNBIND
        	 					|| login_type == DevInfo.LT_NORMAL) {
        	 				// 未绑定
        	 				Intent it = new Intent(MainPageActivity.this, BindPhoneTipActivity.class);
        	 				it.putExtra("handle", handle);
        	 				it.putExtra("login_type", login_type);
        	 				startActivity(it);
        	 			} else if (login_type == DevInfo.LT_BIND) {
        	 				// 绑定
        	 				Intent it = new Intent(MainPageActivity.this, BindPhoneTabActivity.class);
        	 				it.putExtra("handle", handle);
        	 				startActivity(it);
        	 			}
		             }
				}else if (item.equals(getString(R.string.tab_area))) {
					//区域
					Intent it = new Intent(MainPageActivity.this,
		    				AreaActivity.class);
    				it.putExtra("handle", handle);
		    		startActivity(it);
    			}else if(item.equals(getString(R.string.systems_management))){
    				//系统管理
    				Intent it = new Intent(MainPageActivity.this,
			    				SystemManageActivity.class);
    				it.putExtra("handle",handle);
					startActivity(it);
					
    			}else if(item.equals(getString(R.string.system_settings))){
    				//系统设置
    				Intent it = new Intent(MainPageActivity.this,SystemSettingsActivity.class);
					it.putExtra("handle",handle);
					startActivity(it);
					
				}else if (item.equals(getString(R.string.phone_more_exit))) {
					//退出登录
					BaseActivity.showBindTip = true;
					Intent it = new Intent(MainPageActivity.this,SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if(user != null){
						it.putExtra("handle",handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);	
					// Finishing after starting the account switch removes this screen from the
					// back stack.
					MainPageActivity.this.finish();
				}else if (item.equals(getString(R.string.sys_settings_about))) {
					//关于我们
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass( MainPageActivity.this, AppAboutActivity.class);
					startActivity(it);
				}else if (item.equals(getString(R.string.sys_settings_diy))) {
					//自定义功能
					Intent it = new Intent( );
					it.putExtra("handle",handle);
					it.setClass(MainPageActivity.this, SystemDiyActivity.class);
					startActivity(it);		
				}else if (item.equals(getString(R.string.phone_main_title))) {
					//退出App
					BaseActivity.showBindTip = true;
					MainPageActivity.this.finish();
				}
			}
			
		});
		
		// This button is cleared again by onPageTableChanged during initPage and re-added only if
		// the first tab allows it.
		addTitleAddBtn();
		// onCreate later replaces this title with the device name when dev exists.
		this.setTitle(getString(R.string.app_name));		
	}
	
	/**
	 * One click handler serves every tab: it reads the current tab tag at click time, checks the
	 * account through DevInfo.checkLoginType, refreshes dev and requires it to be online before
	 * acting per tab.
	 */
	private void addTitleAddBtn() {
		
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {
        	 public void onClick(View v) {
        		 // Tab tags equal the tab titles set in initPage, which is why tabId is compared
        		 // with getString results below.
        		 String tabId = tabHost.getCurrentTabTag();
        		 //检测主账号是否合法
        		 if (DevInfo.checkLoginType(handle,MainPageActivity.this, getBaseContext())) {
	         			//主账号lib对象  
             	 		initData();
    	         		if (dev == null) {
    	         			AlertToast.showAlert(MainPageActivity.this, getString(R.string.common_err_getdata));
    	         			return;
    	         		}else if (!dev.is_online) {
    	         			AlertToast.showAlert(MainPageActivity.this, getString(R.string.sys_dev_offline));
							return;
						}
        	 			if (getString(R.string.tab_equipment).equals(tabId)) {
        	 				
        	 				if (DevInfo.DevAllowAddEq(dev)) {
        	 					//设备已经达到上限则提示不能添加
        	 					if(ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null
        	 							&& dev.num_equipment >= ConfigUtils.getCLibInfo().limit.max_equipment){ 
			    					AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.equip_over_max));
			    				}else {
        	 						Intent it = new Intent(MainPageActivity.this, EquipSupportListActivity.class);
        	 						// The equipment tab passes slave_has_ir, while the safe tab
        	 						// opens the same list with only_alarm instead.
        	 						it.putExtra("slave_has_ir", true);
        	 						it.putExtra("handle", handle);
        	 						startActivity(it);
			    				}
							} else {
								AlertToast.showAlert(MainPageActivity.this, getString(R.string.equip_no_support_add));
							}
        	 				
        	 			}else if (getString(R.string.tab_camera).equals(tabId)) {
        	 				// 摄像头页面不做处理
        				}else if (getString(R.string.tab_area).equals(tabId)) {
        					
        					Area[]areas = dev.areas;
        					// A null areas array counts as below the limit, so the editor opens.
        					if(areas != null && ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null && areas.length >= ConfigUtils.getCLibInfo().limit.max_area  ){
        						AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.area_full));
        					}else {
        						Intent intent = new Intent();
    							Bundle bundle = new Bundle();
    							// A zero area handle and an empty name are passed rather than an
    							// existing area's values.
    							bundle.putInt("area_handle", 0);
    							bundle.putInt("user_handle", handle);
    							bundle.putString("area_name", "");
    							intent.putExtras(bundle);
    							intent.setClass(MainPageActivity.this,AreaEditActivity.class);
    							startActivity(intent);
        					}
        				}else if (getString(R.string.tab_scene).equals(tabId)) {
        					
        					// The scene limit is checked before has_scene, so a full list shows
        					// the over-max toast even when scenes are otherwise supported.
        					if(dev.scenes != null && ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null &&
        							dev.scenes.length >= ConfigUtils.getCLibInfo().limit.max_scene){
        						
        						AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.scene_over_max));
        					}else if (dev.has_scene) {
		    					Intent intent = new Intent(MainPageActivity.this, SceneEditActivity.class);
		    					Bundle bundle = new Bundle();
		    					bundle.putInt("handle", handle);
								bundle.putInt("scene_action", 1);
								intent.putExtras(bundle);
								startActivity(intent);
							} else {
								AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.scene_not_supprt));
							}
        				}else if (getString(R.string.tab_safe).equals(tabId)) {
        					// The safe tab compares the equipment count with max_equipment and
        					// does not check DevAllowAddEq.
        					if(ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null &&
        							dev.num_equipment >= ConfigUtils.getCLibInfo().limit.max_equipment){ 
		    					AlertToast.showAlert(MainPageActivity.this, MainPageActivity.this.getString(R.string.equip_over_max));
		    				}else{
        						Intent it = new Intent(MainPageActivity.this, EquipSupportListActivity.class);
        						it.putExtra("only_alarm", true);
        						it.putExtra("handle", handle);
        						startActivity(it);
        					}
		    			}
        	 		}
        	 	}
        	});
	}
	
	/**
	 * Overloads Activity.getIntent() by parameter; the no-argument call in onCreate still returns
	 * the launching intent. Maps one of five list-activity class names to a new intent, defaulting
	 * to equipment.
	 */
	private Intent getIntent(String cls) {
		
		 if (cls.equals(EquipmentListActivity.class.getName())) {
			return new Intent(this,EquipmentListActivity.class);
				
		}else if (cls.equals(CameraListActivity.class.getName())) {
			return new Intent(this, CameraListActivity.class);
		    	
		}else if (cls.equals(SceneListActivity.class.getName())) {
			return new Intent(this,SceneListActivity.class);
		
		}else if (cls.equals(AlarmLogDetailListActivity.class.getName())) {
			return new Intent(this,AlarmLogDetailListActivity.class);
		  
		}else if (cls.equals(AreaActivity.class.getName())) {
			return new Intent(this,AreaActivity.class);
		}else {
			 return new Intent(this,EquipmentListActivity.class);
		}
		
	}
	
	/**
	 * Must stay in step with getIntent and the name chain in initTitle, since a tab's title
	 * decides its tag and how clicks on it are routed.
	 */
	private String getTabTitle(String cls) {
		
		if (cls.equals(EquipmentListActivity.class.getName())) {
			return getString(R.string.tab_equipment);
				
		}else if (cls.equals(CameraListActivity.class.getName())) {
			return getString(R.string.tab_camera);
		    	
		}else if (cls.equals(SceneListActivity.class.getName())) {
			return getString(R.string.tab_scene);
		
		}else if (cls.equals(AlarmLogDetailListActivity.class.getName())) {
			return getString(R.string.tab_safe);
		  
		}else if (cls.equals(AreaActivity.class.getName())) {
			return getString(R.string.tab_area);
		}else {	
			return getString(R.string.tab_equipment);
		}
	}

	
	/**
	 * Tabs default to equipment, camera and scene, and are overridden by positions 0 to 2 of a
	 * five-entry custom-function list.
	 */
	private void initPage() {
		Intent i1 = new Intent(this, EquipmentListActivity.class);
		i1.putExtras(Extras);
		
		Intent i2 = new Intent(this,CameraListActivity.class);
		i2.putExtras(Extras);
		
		Intent i3 = new Intent(this, SceneListActivity.class);
		i3.putExtras(Extras);
		
		tabHost.setup();
		
		title1 = getString(R.string.tab_equipment);
		title2 = getString(R.string.tab_camera);
		title3 = getString(R.string.tab_scene);
		
		String []classes = ConfigUtils.getSystemDiy();
		if (classes != null && classes.length == 5) {
			
			for(int i = 0;i < 3;i++){
				
				String cls = classes[i];
				
				switch (i) {
				
				case 0:
					
					i1 = getIntent(cls);
					// getIntent returns a fresh intent without extras, so Extras is copied again
					// for each replaced tab.
					i1.putExtras(Extras);
					
					title1 = getTabTitle(cls);
				
					break;

				case 1:
					
					i2 = getIntent(cls);
					i2.putExtras(Extras);
					
					title2 = getTabTitle(cls);
					
					
					break;
				case 2:
					
					i3 = getIntent(cls);
					i3.putExtras(Extras);
					
					title3 = getTabTitle(cls);
				
					break;
				}
				
			}
			
		}
		
		
		
		View tabIndicator1 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		
		tvTab1 = new TabwidgetHolder();
		ViewUtils.inject(tvTab1, tabIndicator1, MainPageActivity.this);
		tvTab1.tabwidget_title.setText(title1);
		tvTab1.img_line.setVisibility(View.VISIBLE);
		// The listener is attached only after the tabs are added and the first tab is already
		// current, so the first tab's highlight and add-button setup are done here by hand.
		this.colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color); 
		onPageTableChanged(title1);
		
		View tabIndicator2 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		
		tvTab2 = new TabwidgetHolder();
		ViewUtils.inject(tvTab2, tabIndicator2, MainPageActivity.this);
		tvTab2.tabwidget_title.setText(title2); 
		tvTab2.img_line.setVisibility(View.GONE);
		
		
		View tabIndicator3 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		
		tvTab3 = new TabwidgetHolder();
		ViewUtils.inject(tvTab3, tabIndicator3, MainPageActivity.this);
		tvTab3.tabwidget_title.setText(title3);
		tvTab3.img_line.setVisibility(View.GONE);
		
		
		// Titles serve as tags, so if two tabs map to the same class they share a tag and the
		// listener's first matching branch decides the styling.
		tabHost.addTab(tabHost.newTabSpec(title1).setIndicator(tabIndicator1).setContent(i1));
		tabHost.addTab(tabHost.newTabSpec(title2).setIndicator(tabIndicator2).setContent(i2));
		tabHost.addTab(tabHost.newTabSpec(title3).setIndicator(tabIndicator3).setContent(i3));
		
		tabHost.setOnTabChangedListener(MyTabChangedListener);
		tabHost.setCurrentTab(0);
		
	}
	/**
	 * Highlights the selected tab with its line and main_color, sets the other two to background,
	 * then refreshes the add button for the new tab.
	 */
	private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			
			if(title1.equals(tabId)){
				
				tvTab1.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
				
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
				
			}else if(title2.equals(tabId)){
				
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				
				tvTab2.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title,R.color.main_color);
				
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title,R.color.background);
				
			}else if(title3.equals(tabId)){
				
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				
				tvTab3.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.main_color);
			}
			onPageTableChanged(tabId);
		}
	};
	
	/**
	 * Clears the title buttons and re-adds the add button only when dev is present and supports
	 * the tab: safe needs has_alarm, equipment DevAllowAddEq, area has_area, scene has_scene, and
	 * camera never gets one.
	 */
	private void onPageTableChanged(String tabId) {
		initData();  //防止数据为空情况
		cleranTitleButton();
		if (tabId.equals(getString(R.string.tab_safe))) {
			if (dev != null && dev.has_alarm) {
				addTitleAddBtn();
			}
		} else if (tabId.equals(getString(R.string.tab_equipment))) {
			if (dev != null && DevInfo.DevAllowAddEq(dev)) {
				addTitleAddBtn();
			}
		}else if (tabId.equals(getString(R.string.tab_area))) {
			if(dev != null && dev.has_area)
				addTitleAddBtn();
		} else if (tabId.equals(getString(R.string.tab_camera))) {
			// 摄像头页面没有添加按钮
		}else if(tabId.equals(getString(R.string.tab_scene))){
			if (dev != null && dev.has_scene) {
				addTitleAddBtn();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) starts the home screen in a new task; the key
		// event is still passed to the superclass either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void showBindTips() {
		BindPhone bindInfo = CLib
				.ClUserGetBindPhoneRequestList(handle);
		if (bindInfo != null && bind_tip
				&& bindInfo.items != null) {
			// XX in the tip text is replaced by the number of pending requests, e.g. 3 items gives
			// "3", followed by the apply text.
			String msg = getString(R.string.bind_resave_tip).replace("XX",""+bindInfo.items.length);
			msg += getString(R.string.bind_phone_apply);
			new CustomDialog(MainPageActivity.this)
					.setTitle(getString(R.string.common_prompt))
					.setMessage(msg)
					.setPositiveButton(
							getString(R.string.common_ok),
							null).show();
		}
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		Log.CLib.i(String.format(
				"Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", 
				event, obj_handle, callback_handle));
		super.CallbackHandler(event, obj_handle, callback_handle);
		Log.Annotation.e("收到事件, event = "+event);
		switch (event) {
        case 4:{
        	initData();
        	break;
        }
        case 20: {
        	System.out.println("UE_BIND_PHONE_REQUEST_LIST 20");
        	showBindTips();
        	break;
        }
        default:
        	break;
		}
	}
	
	public class TabwidgetHolder {
		
        @ViewInject(R.id.ImageView_tabwidget_line)
		ImageView img_line;
		
        @ViewInject(R.id.TextView_tabwidget_title)
		TextView tabwidget_title;
        
	}
	
}
