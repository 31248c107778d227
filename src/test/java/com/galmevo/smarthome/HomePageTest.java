package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.http.StandInHttpServer;
import com.ixnezo.utils.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's home pages: MainPageActivity (gateway), IRTabActivity (infrared device) and
 * Video003YTabActivity (camera with infrared), their tabs, title buttons and more-menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HomePageTest.RealTabHost.class, HomePageTest.RealTabSpec.class, HomePageTest.HostedActivities.class })
public class HomePageTest {
	/*
	 * The host's tab hosting. Robolectric's own ShadowTabHost only records tabs and starts none, so
	 * these shadows let TabHost and TabSpec run their real code, and stand LocalActivityManager on
	 * Robolectric's activity controller: each tab's activity is created, started, resumed, paused
	 * and stopped as a LocalActivityManager in single mode does, and its window becomes the tab's
	 * content.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class HostedActivities {
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;
		private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Map<String, Integer> states = new HashMap<String, Integer>();
		private String resumed;
		private int curState = CREATED;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
			curState = CREATED;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) {
			if (resumed != null && !resumed.equals(id) && curState == RESUMED)
				moveTo(resumed, STARTED);
			if (!tabs.containsKey(id)) {
				try {
					tabs.put(id, Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).create());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				states.put(id, CREATED);
			}
			moveTo(id, curState);
			resumed = id;
			return tabs.get(id).get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return resumed == null ? null : tabs.get(resumed).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			curState = RESUMED;
			if (resumed != null)
				moveTo(resumed, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			curState = STARTED;
			if (resumed != null)
				moveTo(resumed, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			curState = CREATED;
			for (String id : tabs.keySet())
				moveTo(id, CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> tab : tabs.values())
				tab.destroy();
			tabs.clear();
		}

		private void moveTo(String id, int state) {
			ActivityController<? extends Activity> tab = tabs.get(id);
			int now = states.get(id);
			if (state == RESUMED && now == CREATED)
				tab.start().postCreate(null).resume();
			else if (state == RESUMED && now == STARTED)
				tab.resume();
			else if (state == STARTED && now == CREATED)
				tab.start();
			else if (state < now) {
				if (now == RESUMED)
					tab.pause();
				if (state == CREATED)
					tab.stop();
			}
			states.put(id, state);
		}
	}

	@Before
	public void startService() throws Exception {
		startApp();
	}

	/** Fresh service, stand-ins and singletons, as at the app's start; storage mounted, HTTP stand-in up. */
	static void startApp() throws Exception {
		CLib.UserList.clear();
		com.ixnezo.utils.Config._instance = null;
		BitmapUtils._instance = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInHttpServer.start();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(CLibService.class, service).create();
	}

	/** Logs in to a device as the login screen does and returns the handle that its page gets. */
	static int login(String sn, String password) {
		UserInfo user = new UserInfo();
		CLib.ClUserLogin(user, sn, password, 1);
		CLib.AddUser(user);
		idle(1);
		return user.UserHandle;
	}

	static <T extends Activity> T open(Class<T> cls, int handle) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("handle", handle);
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The activity shown in the current tab */
	static Activity tab(BaseTabActivity page) {
		return page.mLocalActivityManager.getCurrentActivity();
	}

	static List<String> tabTitles(BaseTabActivity page) {
		List<String> titles = new ArrayList<String>();
		TabWidget tabs = page.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.TextView_tabwidget_title)).getText().toString());
		return titles;
	}

	static List<String> menuItems(BaseActivity page) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < page.MoreMenuAdapter.getCount(); i++)
			items.add(page.MoreMenuAdapter.getItem(i).Title);
		return items;
	}

	/** Opens the more-menu and taps the row with this label */
	static void menu(BaseActivity page, String label) {
		page.btnMore.performClick();
		int i = menuItems(page).indexOf(label);
		assertTrue(label, i >= 0);
		View row = page.MoreMenuAdapter.getView(i, null, page.List_more_menu);
		row.findViewById(R.id.rel_list_defualt).performClick();
	}

	static String next() {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void gatewayPageShowsItsTabsAndTitleButton() {
		int handle = login(GATEWAY, "123456");
		MainPageActivity page = open(MainPageActivity.class, handle);
		assertEquals("Home gateway", page.text_title.getText().toString());
		assertEquals(Arrays.asList("Equipment", "Cameras", "Scenes"), tabTitles(page));
		// each tab shows its own screen, and the add button follows what the device supports
		assertTrue(tab(page) instanceof EquipmentListActivity);
		assertEquals(View.VISIBLE, page.ViewBtn1.getVisibility());
		page.btn1.performClick();
		assertEquals(EquipSupportListActivity.class.getName(), next());
		page.tabHost.setCurrentTab(1);
		assertTrue(tab(page) instanceof CameraListActivity);
		assertEquals(View.GONE, page.ViewBtn1.getVisibility());
		page.tabHost.setCurrentTab(2);
		assertTrue(tab(page) instanceof SceneListActivity);
		page.btn1.performClick();
		assertEquals(SceneEditActivity.class.getName(), next());
	}

	@Test
	public void moreMenuOpensEveryScreen() {
		int handle = login(GATEWAY, "123456");
		MainPageActivity page = open(MainPageActivity.class, handle);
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
			assertEquals(screen[0], screen[1], next());
		}
		assertTrue(page.isFinishing());
	}

	@Test
	public void phoneUserGoesBackToTheDeviceList() {
		int handle = login("13800138000", "123456");
		MainPageActivity page = open(MainPageActivity.class, CLib.UserLookup(handle).dev[0].handle);
		menu(page, "Device list");
		assertNull(next());
		assertTrue(page.isFinishing());
	}

	@Test
	public void offlineGatewaySaysSo() {
		int handle = login("200000000007", "123456");
		MainPageActivity page = open(MainPageActivity.class, handle);
		assertEquals("Office gateway", page.text_title.getText().toString());
		menu(page, "Control center");
		assertEquals("The device is offline", toast());
		ShadowToast.reset();
		menu(page, "Security guard");
		assertEquals("The device is offline", toast());
		ShadowToast.reset();
		page.btn1.performClick();
		assertEquals("The device is offline", toast());
		assertNull(next());
	}

	@Test
	public void infraredDeviceHasEquipmentSceneAndAreaTabs() {
		int handle = login("200000000005", "123456");
		IRTabActivity page = open(IRTabActivity.class, handle);
		assertEquals(Arrays.asList("Equipment", "Scenes", "Areas"), tabTitles(page));
		assertTrue(tab(page) instanceof EquipmentListActivity);
		page.tabHost.setCurrentTab(2);
		assertTrue(tab(page) instanceof AreaActivity);
		page.btn1.performClick();
		assertEquals(AreaEditActivity.class.getName(), next());
		assertEquals(Arrays.asList("Gateway info", "System settings", "About", "Log out"), menuItems(page));
		menu(page, "Gateway info");
		assertEquals(DevInfoActivity.class.getName(), next());
		menu(page, "Log out");
		assertEquals(SwitchAccountActivity.class.getName(), next());
		assertTrue(page.isFinishing());
	}

	@Test
	public void infraredCameraHasCameraEquipmentAndSceneTabs() {
		int handle = login("200000000006", "123456");
		Video003YTabActivity page = open(Video003YTabActivity.class, handle);
		assertEquals(Arrays.asList("Cameras", "Equipment", "Scenes"), tabTitles(page));
		assertTrue(tab(page) instanceof CameraListActivity);
		assertEquals(View.GONE, page.ViewBtn1.getVisibility());
		page.tabHost.setCurrentTab(1);
		assertTrue(tab(page) instanceof EquipmentListActivity);
		page.btn1.performClick();
		assertEquals(EquipSupportListActivity.class.getName(), next());
		menu(page, "System settings");
		assertEquals(SystemSettingsActivity.class.getName(), next());
		menu(page, "About");
		assertEquals(AppAboutActivity.class.getName(), next());
	}

	static final String GATEWAY = "200000000001";
}
