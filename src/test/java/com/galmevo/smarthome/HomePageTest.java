/*
 * Drives the three tab pages of a logged-in device under Robolectric and checks their tab titles,
 * the activity each tab hosts, the title add button and where each more-menu row leads. Each test
 * logs in by serial or phone number, opens the page with the resulting handle, then taps views and
 * reads the started screen back with nextClass. Each nextClass call consumes a started intent, so
 * every tap is checked before the next one. The shadows in Config let TabHost run its real code,
 * so switching tabs really creates and resumes each tab's activity.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.menu;
import static com.galmevo.smarthome.Host.menuItems;
import static com.galmevo.smarthome.Host.nextClass;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.startApp;
import static com.galmevo.smarthome.Host.tab;
import static com.galmevo.smarthome.Host.tabTitles;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnezo.clib.CLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device's home pages: MainPageActivity (gateway), IRTabActivity (infrared device) and
 * Video003YTabActivity (camera with infrared), their tabs, title buttons and more-menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RealTabHost.class, Host.RealTabSpec.class, Host.HostedActivities.class })
public class HomePageTest {
	// Runs before each test because the library's users, singletons and toast are static and would
	// otherwise carry over from an earlier test in the same JVM.
	@Before
	public void startService() throws Exception {
		startApp();
	}

	@Test
	public void gatewayPageShowsItsTabsAndTitleButton() {
		// login fails the test unless CLib returns RS_OK and the user is logged in; for a
		// serial-number login, the user handle itself opens the page.
		int handle = login(GATEWAY, "123456").UserHandle;
		MainPageActivity page = open(MainPageActivity.class, handle);
		assertEquals("Home gateway", page.text_title.getText().toString());
		// tabTitles reads each tab widget's title view, so the order here is the tab order.
		assertEquals(Arrays.asList("Equipment", "Cameras", "Scenes"), tabTitles(page));
		// each tab shows its own screen, and the add button follows what the device supports
		assertTrue(tab(page) instanceof EquipmentListActivity);
		// The add button is shown on Equipment and hidden on Cameras, so its visibility follows
		// the current tab.
		assertEquals(View.VISIBLE, page.ViewBtn1.getVisibility());
		page.btn1.performClick();
		assertEquals(EquipSupportListActivity.class.getName(), nextClass());
		// Switching tabs goes through HostedActivities.startActivity, which moves the previously
		// resumed tab back to started and resumes the new one.
		page.tabHost.setCurrentTab(1);
		assertTrue(tab(page) instanceof CameraListActivity);
		assertEquals(View.GONE, page.ViewBtn1.getVisibility());
		page.tabHost.setCurrentTab(2);
		assertTrue(tab(page) instanceof SceneListActivity);
		page.btn1.performClick();
		assertEquals(SceneEditActivity.class.getName(), nextClass());
	}

	@Test
	public void moreMenuOpensEveryScreen() {
		int handle = login(GATEWAY, "123456").UserHandle;
		MainPageActivity page = open(MainPageActivity.class, handle);
		// Each pair is a menu label and the screen it must start, in menu order; the label list
		// built from it must equal the menu exactly, order included.
		String[][] screens = {
				{ "Control center", DevInfoActivity.class.getName() },
				{ "My devices", PlugtListActivity.class.getName() },
				{ "Security", AlarmLogDetailListActivity.class.getName() },
				{ "Areas", AreaActivity.class.getName() },
				{ "Customize tabs", SystemDiyActivity.class.getName() },
				{ "Alarm contacts", AlarmPhoneManagementActivity.class.getName() },
				{ "Security guard", BindPhoneTipActivity.class.getName() },
				{ "System settings", SystemSettingsActivity.class.getName() },
				{ "About", AppAboutActivity.class.getName() },
				{ "Log out", SwitchAccountActivity.class.getName() } };
		List<String> labels = new ArrayList<String>();
		for (String[] screen : screens)
			labels.add(screen[0]);
		assertEquals(labels, menuItems(page));
		for (String[] screen : screens) {
			menu(page, screen[0]);
			// The label is the assertion message, so a failure names the row that started the
			// wrong screen.
			assertEquals(screen[0], screen[1], nextClass());
		}
		// The last row, Log out, finishes the page as well as starting the switch-account screen.
		assertTrue(page.isFinishing());
	}

	@Test
	public void phoneUserGoesBackToTheDeviceList() {
		int handle = login("13800138000", "123456").UserHandle;
		// A phone login's handle is the user's, not a device's, so the page opens with the handle
		// of the user's first device.
		MainPageActivity page = open(MainPageActivity.class, CLib.UserLookup(handle).dev[0].handle);
		menu(page, "Device list");
		// Device list starts no screen; it only finishes the page, returning to the list
		// underneath.
		assertNull(nextClass());
		assertTrue(page.isFinishing());
	}

	@Test
	public void offlineGatewaySaysSo() {
		int handle = login("200000000007", "123456").UserHandle;
		MainPageActivity page = open(MainPageActivity.class, handle);
		assertEquals("Office gateway", page.text_title.getText().toString());
		menu(page, "Control center");
		assertEquals("The device is offline", toast());
		// Reset between taps so that each toast() reads the toast the latest tap made, not an
		// earlier one.
		ShadowToast.reset();
		menu(page, "Security guard");
		assertEquals("The device is offline", toast());
		ShadowToast.reset();
		page.btn1.performClick();
		assertEquals("The device is offline", toast());
		// None of the three taps on the offline gateway started a screen.
		assertNull(nextClass());
	}

	@Test
	public void infraredDeviceHasEquipmentSceneAndAreaTabs() {
		int handle = login("200000000005", "123456").UserHandle;
		IRTabActivity page = open(IRTabActivity.class, handle);
		assertEquals(Arrays.asList("Equipment", "Scenes", "Areas"), tabTitles(page));
		assertTrue(tab(page) instanceof EquipmentListActivity);
		// Index 2 is Areas here, and the add button on that tab opens the area editor.
		page.tabHost.setCurrentTab(2);
		assertTrue(tab(page) instanceof AreaActivity);
		page.btn1.performClick();
		assertEquals(AreaEditActivity.class.getName(), nextClass());
		// The infrared device has a shorter menu of four rows.
		assertEquals(Arrays.asList("Gateway info", "System settings", "About", "Log out"), menuItems(page));
		menu(page, "Gateway info");
		assertEquals(DevInfoActivity.class.getName(), nextClass());
		menu(page, "Log out");
		assertEquals(SwitchAccountActivity.class.getName(), nextClass());
		assertTrue(page.isFinishing());
	}

	@Test
	public void infraredCameraHasCameraEquipmentAndSceneTabs() {
		int handle = login("200000000006", "123456").UserHandle;
		// The camera page puts Cameras first, where the add button is hidden; Equipment is index
		// 1.
		Video003YTabActivity page = open(Video003YTabActivity.class, handle);
		assertEquals(Arrays.asList("Cameras", "Equipment", "Scenes"), tabTitles(page));
		assertTrue(tab(page) instanceof CameraListActivity);
		assertEquals(View.GONE, page.ViewBtn1.getVisibility());
		page.tabHost.setCurrentTab(1);
		assertTrue(tab(page) instanceof EquipmentListActivity);
		page.btn1.performClick();
		assertEquals(EquipSupportListActivity.class.getName(), nextClass());
		// an infrared blaster controls equipment, so scenes can be added
		page.tabHost.setCurrentTab(2);
		assertTrue(tab(page) instanceof SceneListActivity);
		page.btn1.performClick();
		assertEquals(SceneEditActivity.class.getName(), nextClass());
		menu(page, "System settings");
		assertEquals(SystemSettingsActivity.class.getName(), nextClass());
		menu(page, "About");
		assertEquals(AppAboutActivity.class.getName(), nextClass());
	}
}
