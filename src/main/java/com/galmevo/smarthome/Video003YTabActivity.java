/*
 * Hosts a three-tab screen of cameras, equipment and scenes for one device handle read from the
 * launching intent, with an overflow menu and an "add" button in the title bar. onCreate stores
 * the handle, sets two display flags in the shared extras bundle, then builds the title menu
 * before the tabs, and every tab's child activity receives that same bundle. Switching tabs
 * restyles the three indicators and calls onPageTableChanged, which clears the title buttons and
 * adds the add button back only on the equipment and scene tabs. The add button checks login, that
 * the device exists and is online, then the current tab and the configured limits before opening
 * an editor.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class Video003YTabActivity extends BaseTabActivity {

	/**
	 * Device handle from the "handle" extra, 0 when the intent has no extras or no such key; used
	 * for every CLib lookup and passed on to the activities started here.
	 */
	int handle;
	private TabwidgetHolder tvTab1,tvTab2,tvTab3;
	/**
	 * Bundle copied into each tab's intent in initPage, so any flag set on it in onCreate reaches
	 * all three child lists.
	 */
	Bundle Extras;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
        Extras = this.getIntent().getExtras();
		if(Extras == null) Extras = new Bundle();
		else handle = Extras.getInt("handle", 0);
		// Both flags must be set before initPage copies the bundle into the tab intents, or the
		// children would not see them.
		Extras.putBoolean("ShowTitle", false);
		Extras.putBoolean("isHostCamera", true);
        initTitle();
        initPage();
	}

    /**
     * Fields are filled by ViewUtils.inject from an inflated tabwidget layout, matched through the
     * ViewInject ids.
     */
    public class TabwidgetHolder {
		@ViewInject(R.id.TextView_tabwidget_title)
		TextView tabwidget_title;
		@ViewInject(R.id.ImageView_tabwidget_line)
		ImageView img_line;
	}
    
    private void initTitle()
    {
        List<MoreMenuData> data = new ArrayList<MoreMenuData>();
        String gateway_info = getString(R.string.control_center);
        // The first menu label falls back to the control-center string when the lookup returns
        // null; otherwise it is derived from the device's sub_type.
        DevInfo dev = CLib.DevLookup(handle);
        if(dev != null)
        	gateway_info = SlaveStatInfo.getDevInfoTitle(this, dev.sub_type);
        MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center,gateway_info);
        data.add(MenuData);
        
    	MenuData = new MoreMenuData(R.drawable.fun_set_color,getString(R.string.system_settings));
        data.add(MenuData);
        MenuData = new MoreMenuData(R.drawable.sys_us,getString(R.string.sys_settings_about));
        data.add(MenuData);
        
        // The last entry is chosen by account kind: phone users get phone_main_title, all others
        // the exit item, and the click handler below branches on those same labels.
        UserInfo user = CLib.UserLookup(handle);
        if(user != null && user.is_phone_user)
        {

        	MenuData = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_main_title));
        	data.add(MenuData);
        }
        else
        {
        	MenuData = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_more_exit));
        	data.add(MenuData);
        }
        setMoreMenu(true,data, new CustomDialogInterface.OnClickListener()
        {
			@Override
			public void onClick(CustomDialogInterface dialog,
					int which, CharSequence item) {
				// Items are told apart only by their label text, so each branch must compare
				// against the same string resource used when the menu was built; the gateway label
				// varies with the device, hence the separate check.
				if(SlaveStatInfo.is_gateway_title(Video003YTabActivity.this, item))
				{
					DevInfo dev = CLib.DevLookup(handle);
					if(dev != null)
					{
						Slave slave_host = null;
						// The host slave sits in dev.objs at idx_slave; its details open only when
						// its status is 2, otherwise an offline toast is shown.
						if(dev.objs != null) slave_host = (Slave)dev.objs[dev.idx_slave];
						if(slave_host != null && slave_host.status == 2)
						{
							Intent it = new Intent(Video003YTabActivity.this,DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", slave_host.dev_type);
							startActivity(it);
						}
						else
						{
							AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.sys_dev_offline));
						}
					}
				}
				else if (item.equals(getString(R.string.system_settings)))
				{
					Intent it = new Intent(Video003YTabActivity.this,SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					Video003YTabActivity.this.startActivity(it);
				}
				else if (item.equals(getString(R.string.phone_more_exit)))
				{
					Intent it = new Intent(Video003YTabActivity.this,SwitchAccountActivity.class);
					it.putExtra("handle", handle);
					Video003YTabActivity.this.startActivity(it);
					// Finishing after starting the account switch keeps this screen off the back
					// stack.
					Video003YTabActivity.this.finish();
				}
				else if(item.equals(getString(R.string.sys_settings_about)))
				{
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(Video003YTabActivity.this, AppAboutActivity.class);
					Video003YTabActivity.this.startActivity(it);
				}
				else if(item.equals(getString(R.string.phone_main_title)))
				{
					// Sets the static flag on BaseActivity and closes this screen without starting
					// another one.
					BaseActivity.showBindTip = true;
					Video003YTabActivity.this.finish();
				}
			}
        	
        });
        
        addTitleAddBtn();
        
        setTitle(getString(R.string.app_name));
    }
    
    private void addTitleAddBtn(){
        addTitleButton(R.drawable.com_access_add,new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		// When checkLoginType returns false, the click does nothing here.
        		if(DevInfo.checkLoginType(handle, Video003YTabActivity.this,getBaseContext())){
        			// Tab tags are the localized tab titles given to newTabSpec in initPage, so
        			// they are compared against the same string resources.
        			String tabId = tabHost.getCurrentTabTag();
        			DevInfo dev = CLib.DevLookup(handle);
        			if(dev == null){
        				AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.common_err_getdata));
        			}else if(!dev.is_online){
        				AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.sys_dev_offline));
        			}
        			else if(getString(R.string.tab_equipment).equals(tabId)){
        				// The limit applies only when config and its limit are present; e.g. with
        				// max_equipment 10 and num_equipment 10, the over-max toast is shown and
        				// nothing opens.
        				if(ConfigUtils.getCLibInfo() !=null && ConfigUtils.getCLibInfo().limit != null && dev.num_equipment  >= ConfigUtils.getCLibInfo().limit.max_equipment)
                		{
        					AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.equip_over_max));
        				}else{
        					// Adding equipment needs IR support on the device; the list activity
        					// is told so through slave_has_ir.
        					if(dev.has_ir)
        					{
        						Intent it = new Intent(Video003YTabActivity.this,EquipSupportListActivity.class);
        						it.putExtra("slave_has_ir", true);
        						it.putExtra("handle", handle);
        						Video003YTabActivity.this.startActivity(it);
        					}
        					else {
        						AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.equip_no_support_add));
							}
        				}
        			}else if(getString(R.string.tab_camera).equals(tabId)){
        				// nothing to add on the camera tab
        			}else if(getString(R.string.tab_scene).equals(tabId)){
        				// The scene limit is skipped when dev.scenes is null; e.g. with max_scene
        				// 5 and five scenes, the over-max toast is shown.
        				if(ConfigUtils != null && ConfigUtils.getCLibInfo() !=null && ConfigUtils.getCLibInfo().limit != null && dev.scenes != null && dev.scenes.length >= ConfigUtils.getCLibInfo().limit.max_scene){
        					AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.scene_over_max));
        				}else{
        					if(dev.has_scene)
            				{
        	            		Intent intent = new Intent(Video003YTabActivity.this, SceneEditActivity.class);
        	    				Bundle bundle = new Bundle();
        	    				bundle.putInt("handle", handle);
        	    				bundle.putInt("scene_action", 1);
        	    				intent.putExtras(bundle);
        	    				Video003YTabActivity.this.startActivity(intent);
                        	}else{
                        		AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.scene_not_supprt));
        					}
        				}
        				
            		}
        		}
        	}
        });
    }
    
    /**
     * tvTab1, tvTab2 and tvTab3 belong to the camera, equipment and scene tabs, in the order
     * initPage adds them; the selected one gets a visible line and main_color, the others a hidden
     * line and background color.
     */
    private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			if (getString(R.string.tab_equipment).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				tvTab2.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.main_color);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
			} else if (getString(R.string.tab_camera).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
			} else if (getString(R.string.tab_scene).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				tvTab3.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.main_color);
			}
			// Title buttons are rebuilt after restyling so the add button matches the newly shown
			// tab.
			onPageTableChanged(tabId);
		}
	};
	
    /**
     * Builds one intent per tab, each carrying the shared extras, then an indicator view per tab
     * whose holder is kept for later restyling.
     */
    private void initPage()
    {
    	Intent i1 = new Intent(this,CameraListActivity.class);
    	i1.putExtras(Extras);
    	Intent i2 = new Intent(this,EquipmentListActivity.class);
    	i2.putExtras(Extras);
    	Intent i3 = new Intent(this, SceneListActivity.class);
        i3.putExtras(Extras);
        // setup is called before any addTab.
        tabHost.setup();
        View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab1 = new TabwidgetHolder();
		ViewUtils.inject(tvTab1, tabIndicator1, this);
		tvTab1.tabwidget_title.setText(getString(R.string.tab_camera));	
		// The camera tab's selected styling and its title buttons are applied by hand here, since
		// the change listener is only registered after all tabs are added.
		tvTab1.img_line.setVisibility(View.VISIBLE);
		colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
		onPageTableChanged(getString(R.string.tab_camera));
		View tabIndicator2 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab2 = new TabwidgetHolder();
		ViewUtils.inject(tvTab2, tabIndicator2, this);
		tvTab2.tabwidget_title.setText(getString(R.string.tab_equipment));	
		tvTab2.img_line.setVisibility(View.GONE);
		View tabIndicator3 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab3 = new TabwidgetHolder();
		ViewUtils.inject(tvTab3, tabIndicator3, this);
		tvTab3.tabwidget_title.setText(getString(R.string.tab_scene));
		tvTab3.img_line.setVisibility(View.GONE);
		
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_camera))
				.setIndicator(tabIndicator1).setContent(i1));
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_equipment))
				.setIndicator(tabIndicator2).setContent(i2));
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_scene))
				.setIndicator(tabIndicator3).setContent(i3));
        // The listener is attached after the three tabs exist, so its holders are never null when
        // it runs.
        tabHost.setOnTabChangedListener(MyTabChangedListener);
        tabHost.setCurrentTab(0);
    }
    
    // Shows the title "add" button only on tabs that support adding items
    private void onPageTableChanged(String tabId) {
		// Clearing first stops add buttons from piling up across tab switches; the equipment, area
		// and scene tags add the button back, while the camera and safe tags leave the title
		// without it.
		cleranTitleButton();
		if (tabId.equals(getString(R.string.tab_safe)))
		{
		} 
		else if (tabId.equals(getString(R.string.tab_equipment)))
		{
			addTitleAddBtn();
		} 
		else if (tabId.equals(getString(R.string.tab_area)))
		{
			addTitleAddBtn();
		} 
		else if (tabId.equals(getString(R.string.tab_camera)))
		{
			
		} 
		else if (tabId.equals(getString(R.string.tab_scene)))
		{
			addTitleAddBtn();
		} 
	}

}
