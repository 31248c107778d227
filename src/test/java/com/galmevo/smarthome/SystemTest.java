/*
 * Tests system management, settings, the device-information page, the test page and the traffic
 * log, each after Host.start(). Most tests log in with Host.login and open a page for a device
 * handle with Host.open. They then click a row and inspect the next started intent, the latest
 * toast, or the library object the action changed, looked up through CLib. rows and detail turn
 * list adapters into "title text" strings so whole rows can be matched. logged and waitForLog poll
 * Robolectric's captured log by sleeping, since the traffic lines are not produced by idling the
 * looper.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.PHONE;
import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.find;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.menu;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** System management and settings, the control centre's information, the test page, traffic. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	@Before
	public void startService() throws Exception {
		start();
	}

	@Test
	public void manageMenuOpensAreasBindPhoneAndVideoTimers() {
		// dev[0] is the first device of the account logged in under the GATEWAY constant.
		DevInfo dev = login(GATEWAY, "123456").dev[0];
		SystemManageActivity page = open(SystemManageActivity.class, dev.handle);
		assertEquals(text(R.string.systems_management), page.text_title.getText().toString());

		page.findViewById(R.id.rel_area).performClick();
		// next(page) returns the intent the page started; the area page receives the device handle
		// in the "handle" extra.
		Intent it = next(page);
		assertEquals(AreaActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(dev.handle, it.getIntExtra("handle", 0));

		page.findViewById(R.id.rel_bind_phone).performClick();
		it = next(page);
		assertEquals(BindPhoneTipActivity.class.getName(), it.getComponent().getClassName());
		// A device logged in directly must pass LT_NORMAL as login_type.
		assertEquals(DevInfo.LT_NORMAL, it.getIntExtra("login_type", -1));

		// the one camera online opens its recording timers at once
		page.findViewById(R.id.rel_video_timer).performClick();
		it = next(page);
		assertEquals(VideoTimerListActivity.class.getName(), it.getComponent().getClassName());
		// The extra holds the camera's own handle, not the gateway's, as its lookup by handle
		// gives the camera's name.
		assertEquals("Hall camera", CLib.ObjLookupByHandle(it.getIntExtra("handle", 0)).name);
	}

	@Test
	public void manageOfOfflineGatewayHidesBindPhoneAndHasNoCamera() {
		DevInfo dev = login("200000000007", "123456").dev[0];
		SystemManageActivity page = open(SystemManageActivity.class, dev.handle);
		// This account's gateway hides the bind-phone row, and with no camera the timer row toasts
		// timer_null_dev and starts nothing.
		assertEquals(View.GONE, page.findViewById(R.id.rel_bind_phone).getVisibility());
		page.findViewById(R.id.rel_video_timer).performClick();
		assertEquals(text(R.string.timer_null_dev), toast());
		assertEquals(null, next(page));
	}

	@Test
	public void manageOfADeviceNoLongerKnownOpensAndSaysSo() {
		// a handle that this session doesn't know, as when the app comes back after being closed
		SystemManageActivity page = open(SystemManageActivity.class, 0);
		// Handle 0 makes every lookup fail, yet the page must open and answer each row with a
		// toast or with nothing rather than crash.
		page.findViewById(R.id.rel_bind_phone).performClick();
		assertEquals(text(R.string.common_err_getdata), toast());
		page.findViewById(R.id.rel_video_timer).performClick();
		assertEquals(null, next(page));
	}

	@Test
	public void settingsChangeTheNicknameButNotToNothing() {
		DevInfo dev = login(GATEWAY, "123456").dev[0];
		SystemSettingsActivity page = open(SystemSettingsActivity.class, dev.handle);
		page.findViewById(R.id.ChangeNickName).performClick();
		EditText name = find(dialog(), EditText.class);
		assertEquals("Home gateway", name.getText().toString());
		// a name pasted over the whole text that is longer than the library allows is refused,
		// and the name before it comes back, its space turned into a dash as the field does
		name.getText().replace(0, name.length(), "Gateway-in-the-hall-by-the-front-door");
		assertEquals("Home-gateway", name.getText().toString());
		// setText also passes the field's filters; "My-home" is within the limit and has no space,
		// so it stays as typed.
		name.setText("My-home");
		// click returns whether a button with that label was found and pressed; the idle then lets
		// the library's rename reply reach the page.
		assertTrue(click(dialog(), text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.sys_settings_nickname_ok), toast());
		assertEquals("My-home", CLib.DevLookup(dev.handle).nickname);

		page.findViewById(R.id.ChangeNickName).performClick();
		View refused = dialog();
		find(refused, EditText.class).setText("");
		// The empty name is refused on the spot, so its toast is there before any idle, and after
		// a second the stored nickname is still the earlier one.
		assertTrue(click(refused, text(R.string.common_ok)));
		assertEquals(text(R.string.sys_settings_nickname_desp), toast());
		idle(1);
		assertEquals("My-home", CLib.DevLookup(dev.handle).nickname);
	}

	@Test
	public void settingsChangeThePasswordAndOpenDiy() {
		// the gateway of a phone account, whose password is the same as the device's
		UserInfo phone = login(PHONE, "123456");
		DevInfo dev = phone.dev[0];
		SystemSettingsActivity page = open(SystemSettingsActivity.class, dev.handle);
		page.findViewById(R.id.ChangePwd).performClick();
		Intent it = next(page);
		assertEquals(PhoneChangePwdActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("dev_pwd", false));
		PhoneChangePwdActivity change = Robolectric.buildActivity(PhoneChangePwdActivity.class, it).setup().get();
		// Opened with dev_pwd true, the change page shows the device-password title.
		assertEquals(text(R.string.sys_settings_pwd), change.text_title.getText().toString());
		((EditText) change.findViewById(R.id.edit_changepwd_input1)).setText("123456");
		((EditText) change.findViewById(R.id.edit_changepwd_input2)).setText("654321");
		((EditText) change.findViewById(R.id.edit_changepwd_input3)).setText("654321");
		// The three fields are old password, new password and its repeat; when they agree the page
		// finishes at once, and the success toast follows after one second.
		change.findViewById(R.id.btn_changepwd_ok).performClick();
		assertTrue(change.isFinishing());
		idle(1);
		assertEquals(text(R.string.sys_settings_pwd_ok), toast());
		// the device now takes the new password, and the account keeps its own
		assertTrue(CLib.ClUserSamePassword(dev.handle, "654321"));
		assertTrue(CLib.ClUserSamePassword(phone.UserHandle, "123456"));
		// A fresh login to the gateway with the new password is the last check of the change.
		login(GATEWAY, "654321");

		page.findViewById(R.id.rel_diy).performClick();
		// The DIY row passes the same device handle as the other rows do.
		it = next(page);
		assertEquals(SystemDiyActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(dev.handle, it.getIntExtra("handle", 0));
	}

	/** Rows of the information list: "title: text" */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is inflated fresh with no convert view; joining title and text with a space
			// turns a title ending in a colon, such as "SSID:", into "SSID: Home-WiFi".
			View row = a.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.list_devinfo_content_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_devinfo_content_desp)).getText());
		}
		return rows;
	}

	private static List<String> detail(AlertDialog dialog) {
		// The detail dialog's list reuses the scene list id, and its rows have their own title and
		// description ids.
		ListView list = (ListView) dialog.findViewById(R.id.ListView_page_scene_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.slaveinfo_detail_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.slaveinfo_detail_desp)).getText());
		}
		return rows;
	}

	@Test
	public void devInfoShowsTheControlCentre() {
		DevInfo dev = login(GATEWAY, "123456").dev[0];
		// as the gateway's menu opens it for its control centre
		Slave host = (Slave) dev.objs[dev.idx_slave];
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DevInfoActivity.class);
		it.putExtra("slave_handle", host.handle);
		it.putExtra("slave_sn", host.sn);
		it.putExtra("slave_name", host.name);
		it.putExtra("slave_type", host.dev_type);
		DevInfoActivity page = Robolectric.buildActivity(DevInfoActivity.class, it).setup().get();
		assertTrue(page.text_title.getText().toString().contains("Home gateway"));
		ListView list = (ListView) page.findViewById(R.id.list);
		List<String> rows = rows(list);
		// The serial goes through MyUtils.formatSnShow, so the row matches whatever grouping that
		// applies.
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_sys_sn) + " " + MyUtils.formatSnShow(200000000001L)));
		// The failure message is the whole row list, so a mismatch shows every row at once.
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_cpu_info) + " 12.0%"));
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_ram_info) + " 35.0%"));
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_sofe_version) + " 2.1.8"));
		assertTrue(rows.toString(), rows.contains("SSID: Home-WiFi"));
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_interface_name) + " " + text(R.string.intelcenter_outside_port)));
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_interface_name) + " " + text(R.string.intelcenter_inside_port)));
		assertTrue(rows.toString(), rows.contains(text(R.string.intelcenter_computer_name) + " phone"));

		// a tap on the LAN interface and on the client shows their details
		int lan = rows.indexOf(text(R.string.intelcenter_interface_name) + " " + text(R.string.intelcenter_inside_port));
		// The click listener sits on each row's inner layout, so a freshly inflated row is
		// clicked, and the detail it opens is the latest alert dialog.
		list.getAdapter().getView(lan, null, list).findViewById(R.id.RelativeLayout_list_devinfo_content).performClick();
		List<String> detail = detail(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(detail.toString(), detail.contains(text(R.string.intelcenter_ip_addr) + " 192.168.1.1"));
		assertTrue(detail.toString(), detail.contains("MTU: 1500"));
		// The client row is found by its computer name, then opened the same way to show its IP
		// and MAC.
		int client = rows.indexOf(text(R.string.intelcenter_computer_name) + " phone");
		list.getAdapter().getView(client, null, list).findViewById(R.id.RelativeLayout_list_devinfo_content).performClick();
		detail = detail(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(detail.toString(), detail.contains(text(R.string.intelcenter_ip_addr) + " 192.168.1.100"));
		assertTrue(detail.toString(), detail.contains(text(R.string.intelcenter_mac_addr) + " 00:11:22:33:44:55"));
	}

	@Test
	public void devInfoOfAnUnknownObjectSaysSo() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DevInfoActivity.class);
		// An unknown handle with no sn or type extras must toast common_err_getdata and leave the
		// list empty.
		it.putExtra("slave_handle", 12345);
		it.putExtra("slave_name", "x");
		DevInfoActivity page = Robolectric.buildActivity(DevInfoActivity.class, it).setup().get();
		assertEquals(text(R.string.common_err_getdata), toast());
		assertEquals(0, ((ListView) page.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void testPageProbesAndOffersItsButtons() {
		TestActivity page = Robolectric.buildActivity(TestActivity.class).setup().get();
		// One second lets the probe the page started collect the devices it found.
		idle(1);
		// the probe it started has found the devices on the LAN
		assertNotNull(CLib.ClGetProbeList());
		assertTrue(CLib.ClGetProbeList().length > 0);

		// button1 writes the app name into textView1 and starts the device login page.
		page.findViewById(R.id.button1).performClick();
		assertEquals(text(R.string.app_name), ((TextView) page.findViewById(R.id.textView1)).getText().toString());
		assertEquals(DeviceLoginActivity.class.getName(), next(page).getComponent().getClassName());
		// button2 toasts a layout name and shows a dialog whose button toasts its own label; the
		// menu item toasts its own message.
		page.findViewById(R.id.button2).performClick();
		assertEquals("com_controls_editview", toast());
		assertTrue(click(dialog(), "确认"));
		assertEquals("确认", toast());
		menu(page, "菜单1");
		assertEquals("点击了菜单1", toast());
	}

	private static boolean logged(String start) {
		// Only ERROR entries under the "iHome-CLib" tag are searched, by prefix. "Background
		// tx_bytes: " does not start with "tx_bytes: ", so the two checks never match the same
		// line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iHome-CLib")) {
			if (item.type == Log.ERROR && item.msg.startsWith(start))
				return true;
		}
		return false;
	}

	private static void waitForLog(String start) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, about 5 s in all, then fails with the prefix as the
		// message.
		for (int i = 0; i < 100 && !logged(start); i++)
			Thread.sleep(50);
		assertTrue(start, logged(start));
	}

	@Test
	public void trafficIsLoggedFromTheStartAndInTheBackground() throws Exception {
		// the app started the log when it was created
		waitForLog("tx_bytes: ");
		assertFalse(logged("Background tx_bytes: "));
		CLibApplication app = (CLibApplication) RuntimeEnvironment.getApplication();
		// The app is marked inactive before the login, so the login's traffic falls in the
		// background count.
		app.setisAppActive(false);
		login(GATEWAY, "123456");
		// Clearing the log leaves only lines from the round run next.
		ShadowLog.clear();
		// the next round (30 s later) counts what went by since the app went to the background
		Method round = CLibApplication.class.getDeclaredMethod("StartTrafficStat");
		round.setAccessible(true);
		round.invoke(app);
		waitForLog("Background tx_bytes: ");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iHome-CLib")) {
			if (item.msg.startsWith("Background tx_bytes: "))
				assertTrue(item.msg, Long.parseLong(item.msg.substring(21)) > 0);
		}
	}
}
