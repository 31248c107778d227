/*
 * Hosts a three-tab screen (remote equipment, scenes, areas) for the device whose integer handle
 * arrives in the launching intent, and fills the title bar with a pop-up menu and an add button.
 * onCreate reads the handle, marks the shared Extras bundle so the child pages hide their own
 * title, looks up the device, then runs initTitle and initPage; every tab's child activity
 * receives that same Extras. The add button and the tab-change listener both branch on the current
 * tab tag, which is the localized tab title string, so the tags and the strings compared against
 * them must stay identical. The click handlers look the device up again through CLib instead of
 * reusing the field set in onCreate.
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
import com.ixnezo.clib.Area;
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

public class IRTabActivity extends BaseTabActivity {
	/**
	 * Intent extras, or an empty bundle when none were passed; it is forwarded to all three tab
	 * pages, so any key put here reaches each of them.
	 */
	Bundle Extras;
	DevInfo dev;
	/**
	 * Device handle from the "handle" extra; stays 0 when no extras arrive, and every CLib lookup
	 * and outgoing intent in this class uses it.
	 */
	int handle = 0;
	/**
	 * Indicator views of the three tabs, created in initPage and restyled by the tab-change
	 * listener; they are null until initPage has run.
	 */
	private TabwidgetHolder tvTab1;
	private TabwidgetHolder tvTab2;
	private TabwidgetHolder tvTab3;

	/**
	 * Holder whose annotated fields ViewUtils.inject fills from one inflated tabwidget layout: the
	 * underline image and the title text.
	 */
	public class TabwidgetHolder {
		@ViewInject(R.id.ImageView_tabwidget_line)
		ImageView img_line;

		@ViewInject(R.id.TextView_tabwidget_title)
		TextView tabwidget_title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		// 接收intent携带的数据
		Extras = getIntent().getExtras();

		// Without extras there is no handle, so handle stays 0 and a new bundle is made so that
		// the ShowTitle flag and the tab intents still have a bundle to use.
		if (Extras == null) {
			Extras = new Bundle();
		} else {
			handle = Extras.getInt("handle", 0);
		}
		// 隐藏原始标题
		Extras.putBoolean("ShowTitle", false);
		// 获取设备对象
		dev = CLib.DevLookup(handle);
		// 设置标题
		initTitle();
		// Builds the tabs from Extras, which by now carries ShowTitle=false for each child page.
		initPage();
	}

	/**
	 * Builds a four-entry menu: three fixed entries and a last one chosen by user type, plus the
	 * add button; the menu labels double as the keys the click listener matches on.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		// Tab设备默认标题为"遥控中心"
		String gateway_info = getString(R.string.control_center);
		// 如果设备信息不为空, 按设备类型获取菜单标题;
		if (dev != null) {
			// The first entry's label depends on the device sub_type, so the click listener
			// recognizes it through is_gateway_title rather than by comparing against one fixed
			// string.
			gateway_info = SlaveStatInfo.getDevInfoTitle(IRTabActivity.this, dev.sub_type);
		}
		MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center, gateway_info);
		data.add(MenuData);
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
		data.add(MenuData1);
		MoreMenuData MenuData2 = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		data.add(MenuData2);
		UserInfo user = CLib.UserLookup(handle);
		// A phone user gets an entry that returns to the main phone screen; any other user, or a
		// failed user lookup, gets the exit entry that leads to account switching.
		if (user != null && user.is_phone_user) {
			MoreMenuData MenuData3 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
			data.add(MenuData3);
		} else {
			MoreMenuData MenuData3 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
			data.add(MenuData3);
		}
		// 设置右上角菜单项
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
			// Dispatch compares the clicked label with the same string resources used to build the
			// menu, so a changed label keeps working as long as both sides read the same resource.
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// 设置点击事件
				if (SlaveStatInfo.is_gateway_title(IRTabActivity.this, item)) {
					DevInfo dev = CLib.DevLookup(handle);
					if (dev != null) {
						Slave slave_host = null;
						if (dev.objs != null) {
							// idx_slave indexes the objs array to find the host slave; its page
							// opens only when the slave's status is 2, any other status or a
							// missing objs array shows the offline alert, and a failed device
							// lookup does nothing.
							slave_host = (Slave) dev.objs[dev.idx_slave];
						}
						if (slave_host != null && slave_host.status == 2) {
							Intent it = new Intent(IRTabActivity.this, DevInfoActivity.class);
							// 主机信息需要传的参数
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", slave_host.dev_type);
							startActivity(it);
						} else {
							AlertToast.showAlert(IRTabActivity.this, getString(R.string.sys_dev_offline));
						}
					}
				} else if (item.equals(getString(R.string.sys_settings_about))) {
					// The About page receives only the handle.
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(IRTabActivity.this, AppAboutActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.system_settings))) {
					Intent it = new Intent(IRTabActivity.this, SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_more_exit))) {
					// The handle and username are added only when the user lookup succeeds; this
					// activity finishes right after starting account switching.
					Intent it = new Intent(IRTabActivity.this, SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if (user != null) {
						// 用户信息不为空需要传输标志给"切换账号"
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);
					finish();
				} else if (item.equals(getString(R.string.phone_main_title))) {
					// 绑定/解绑定设备标志
					BaseActivity.showBindTip = true;
					// Sets the static BaseActivity.showBindTip flag before finishing, so the
					// screen returned to can read it.
					finish();
				}
			}
		});
		// 增加右上角"+"按钮
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {
			// Nothing happens unless checkLoginType passes; then the device must be found and
			// online, and only then does the action depend on which tab tag is current.
			@Override
			public void onClick(View v) {
				// 检查用户登录类型
				if (DevInfo.checkLoginType(handle, IRTabActivity.this, getBaseContext())) {
					// 获取当前tab的Tag值
					String tabId = tabHost.getCurrentTabTag();
					// 获取设备信息,如果为空提示操作失败,否则继续操作
					DevInfo dev = CLib.DevLookup(handle);
					if (dev == null) {
						AlertToast.showAlert(IRTabActivity.this, getString(R.string.common_err_getdata));
					} else {
						if (dev.is_online == false) {
							AlertToast.showAlert(IRTabActivity.this, getString(R.string.sys_dev_offline));
						} else {
							// 根据不同的tab标签"遥控"/"场景"/"区域"
							// 对应的按钮事件也不同
							// 点击"添加"按钮事件:
							if (getString(R.string.tab_equipment).equals(tabId)) {
								// ①设备对象不为空,获取设备支持终端数量;
								// ②判断设备最多可接入的终端数和设备支持的终端数;
								// ③达到上限提示"设备已满";否则继续操作;
								if (ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null
										&& dev.num_equipment >= ConfigUtils.getCLibInfo().limit.max_equipment) {
									// The limit applies only when CLib info and its limit exist;
									// otherwise the add goes ahead unchecked. For example, with
									// max_equipment 20 and num_equipment 20 the full alert is
									// shown.
									AlertToast.showAlert(IRTabActivity.this, getString(R.string.equip_over_max));
								} else {
									// ④如果该设备支持红外遥控设备,则弹出"设备类型"界面
									// ⑤不支持则弹出提示
									if (dev.has_ir) {
										// Only devices with has_ir open the equipment type list.
										Intent it = new Intent(IRTabActivity.this, EquipSupportListActivity.class);
										it.putExtra("handle", handle);
										startActivity(it);
									} else {
										AlertToast.showAlert(IRTabActivity.this,
												getString(R.string.equip_no_support_add));
									}
								}
							} else if (getString(R.string.tab_area).equals(tabId)) {
								// 区域管理,先在dev设备对象中取出区域管理数组;
								Area[] areas = dev.areas;
								// A null areas array skips the limit. With max_area 8 and 8 areas
								// the area-full alert appears; with 7 the add continues.
								if (areas != null && ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null
										&& areas.length >= ConfigUtils.getCLibInfo().limit.max_area) {
									// 达到最大数量,则提示区域已满
									AlertToast.showAlert(IRTabActivity.this, getString(R.string.area_full));
									// 未达到最大数量才弹出添加区域界面
								} else {
									// 如果设备支持区域管理,则进行添加区域
									// 否则提示设备不支持区域管理
									if (dev.has_area) {
										// 跳转至区域编辑界面,并携带参数handle
										Intent intent = new Intent(IRTabActivity.this, AreaEditActivity.class);
										// AreaEditActivity gets the handle under the key
										// "user_handle", not "handle" as the other pages do.
										Bundle bundle = new Bundle();
										bundle.putInt("user_handle", handle);
										intent.putExtras(bundle);
										startActivity(intent);
									} else {
										AlertToast.showAlert(IRTabActivity.this,
												getString(R.string.area_not_supprt));
									}
								}
							} else if (getString(R.string.tab_scene).equals(tabId)) {
								// 场景列表;
								// 如果场景数组达到最大设定值,提示"场景已满"
								// 否则表示可以添加场景;
								if (ConfigUtils != null && ConfigUtils.getCLibInfo() != null
										&& ConfigUtils.getCLibInfo().limit != null && dev.scenes != null
										&& dev.scenes.length >= ConfigUtils.getCLibInfo().limit.max_scene) {
									// Same pattern as areas: the scene count is compared with
									// max_scene, and a null scenes array bypasses the limit.
									AlertToast.showAlert(IRTabActivity.this, getString(R.string.scene_over_max));
								} else {
									// 如果该设备支持场景管理,则跳入"场景编辑界面进行添加"
									// 否则提示"此设备不支持场景管理"
									if (dev.has_scene) {
										Intent intent = new Intent(IRTabActivity.this, SceneEditActivity.class);
										Bundle bundle = new Bundle();
										bundle.putInt("handle", handle);
										// This add path passes scene_action 1 together with the
										// handle.
										bundle.putInt("scene_action", 1);
										intent.putExtras(bundle);
										startActivity(intent);
									} else {
										AlertToast.showAlert(IRTabActivity.this,
												getString(R.string.scene_not_supprt));
									}
								}
							}
						}
					}
				}
			}
		});
		// 设置标题
		setTitle(getString(R.string.app_name));
	}
	/**
	 * 初始化页面
	 * */
	private void initPage() {
		// 遥控列表界面
		Intent i1 = new Intent(this, EquipmentListActivity.class);
		// All three tab intents carry the same Extras, including the handle and ShowTitle=false.
		i1.putExtras(Extras);
		// 定义场景列表intent和区域intent
		Intent i2 = new Intent(this, SceneListActivity.class);
		i2.putExtras(Extras);
		Intent i3 = new Intent(this, AreaActivity.class);
		i3.putExtras(Extras);

		// 初始化tabHost
		tabHost.setup();

		// 遥控
		View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		// Each tab inflates its own tabwidget and injects a holder; only the first starts with a
		// visible underline and main_color text, matching setCurrentTab(0) below.
		tvTab1 = new TabwidgetHolder();
		ViewUtils.inject(tvTab1, tabIndicator1, this);// 查找ImageView和TextView控件
		tvTab1.tabwidget_title.setText(getString(R.string.tab_equipment));// 设置标签值
		tvTab1.img_line.setVisibility(View.VISIBLE);
		colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);

		// 场景
		View tabIndicator2 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab2 = new TabwidgetHolder();
		ViewUtils.inject(tvTab2, tabIndicator2, this);
		tvTab2.tabwidget_title.setText(getString(R.string.tab_scene));
		tvTab2.img_line.setVisibility(View.GONE);

		// 区域中心
		View tabIndicator3 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab3 = new TabwidgetHolder();
		ViewUtils.inject(tvTab3, tabIndicator3, this);
		tvTab3.tabwidget_title.setText(getString(R.string.tab_area));
		tvTab3.img_line.setVisibility(View.GONE);

		// 在标签符TabHost中加入多标签，通过TabHost.TabSpec类的setIndicator(Tab标签指示器)和
		// setContent(标签内容)方法的设置添加标签。

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_equipment)).setIndicator(tabIndicator1).setContent(i1));
		// Each tab's tag is the same string as its displayed title; the add button and the
		// listener compare the current tag against these strings.
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_scene)).setIndicator(tabIndicator2).setContent(i2));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_area)).setIndicator(tabIndicator3).setContent(i3));

		// 监听标签改变
		tabHost.setOnTabChangedListener(MyTabChangedListener);
		// 设置具体哪个选项卡为正常情况下选中状态
		tabHost.setCurrentTab(0);
	}

	/**
	 * 监听事件 遥控/选择传入参数对界面进行操作设定color和background
	 * */
	private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener() {

		// The selected tab gets a visible underline and main_color text, and the other two get a
		// GONE underline and the background color; a tag matching none of the three changes
		// nothing.
		@Override
		public void onTabChanged(String tabId) {
			if (getString(R.string.tab_equipment).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
			} else if (getString(R.string.tab_scene).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				tvTab2.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.main_color);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);
			} else if (getString(R.string.tab_area).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);
				tvTab3.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.main_color);
			}
		}
	};
}
