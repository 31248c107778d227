/*
 * Drives the quick-configuration wizard in Robolectric, page by page, for a session logged in
 * before each test, and checks what becomes of devices afterwards. Each test first fakes the
 * phone's network through Robolectric shadows. onWifi fakes a Wi-Fi link named "Home-WiFi".
 * toWifiPage then walks the first, second and Wi-Fi pages by clicking next and building each
 * following activity by hand. send types the password and opens the configuring page. Time is
 * moved on with idle, so every assertion on the configuring page depends on how many seconds have
 * passed since sending.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.PHONE;
import static com.galmevo.smarthome.Host.addDevice;
import static com.galmevo.smarthome.Host.backTo;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.listController;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.openList;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.state;
import static com.galmevo.smarthome.Host.tapInDialog;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Quick configuration: Wi-Fi name and password sent to devices waiting for a network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QuickConfigTest {
	/**
	 * Serial of the camera these tests add. The same digits are typed into the add screen as
	 * "200000000004", come back as the dev_sn extra, and appear in the list grouped as "SN: 2000
	 * 0000 0004".
	 */
	static final long CAMERA = 200000000004L;

	int handle;
	Context app;

	@Before
	public void login() throws Exception {
		app = start();
		// The handle returned here is what listController and openList are given later.
		handle = Host.login(PHONE, "123456").UserHandle;
	}

	/** The phone is on the Wi-Fi network "Home-WiFi" */
	void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network as the active one; refusedWithoutWifiOrWifiName
		// reports a mobile one instead.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home-WiFi");
		// The SSID set here is what the Wi-Fi page fills into its name field, as
		// addedOfflineCameraIsConfiguredAndComesOnline asserts.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Goes from the first page to the Wi-Fi page */
	QuikConfigerWifi toWifiPage(Intent first) {
		QuikConfigerOne one = Robolectric.buildActivity(QuikConfigerOne.class, first).setup().get();
		one.findViewById(R.id.btn_quik_configer_next).performClick();
		// Robolectric only records the intent a click starts, so each page is built here from the
		// intent next yields for the page before it.
		QuikConfigerTwo two = Robolectric.buildActivity(QuikConfigerTwo.class, next(one, QuikConfigerTwo.class)).setup().get();
		two.findViewById(R.id.button_config_next).performClick();
		return Robolectric.buildActivity(QuikConfigerWifi.class, next(two, QuikConfigerWifi.class)).setup().get();
	}

	/** Sends the Wi-Fi password; returns the configuring page */
	QuikConfigerThree send(QuikConfigerWifi wifi, String pwd) {
		((EditText) wifi.findViewById(R.id.editText_ssid_pwd)).setText(pwd);
		wifi.findViewById(R.id.button_config_next2).performClick();
		return Robolectric.buildActivity(QuikConfigerThree.class, next(wifi, QuikConfigerThree.class)).setup().get();
	}

	@Test
	public void addedOfflineCameraIsConfiguredAndComesOnline() {
		onWifi();
		ActivityController<PhoneSlaveListActivity> lc = listController(handle);
		PhoneSlaveListActivity list = lc.get();
		// The camera is added with its serial and a six-digit code. backTo then hands the add
		// screen's request and result to the list, which shows the camera offline.
		PhoneAddDeviceActivity add = addDevice(lc, "200000000004", "000000");
		backTo(lc, add.getIntent(), shadowOf(add).getResultIntent());
		assertEquals("State: offline", state(list, "Nickname: Garage camera"));

		// A while later the list offers to configure the offline camera
		idle(5);
		tapInDialog(list.getString(R.string.common_ok));
		// Accepting the offer opens the first wizard page, aimed at this camera through its dev_sn
		// extra.
		Intent first = next(list, QuikConfigerOne.class);
		assertEquals(CAMERA, first.getLongExtra("dev_sn", 0));
		// The list stays in the back for the whole wizard and is restarted only after it ends, so
		// the online state is read after restart and resume.
		lc.pause().stop();
		QuikConfigerWifi wifi = toWifiPage(first);
		assertEquals("Home-WiFi", ((TextView) wifi.findViewById(R.id.editText_ssid)).getText().toString());
		QuikConfigerThree three = send(wifi, "wifi-pass");
		assertFalse(three.isFinishing());
		// Three seconds after sending, nothing is listed yet, though the progress bar has started
		// to move.
		idle(3);
		assertEquals("", ((TextView) three.findViewById(R.id.text_lan_dev)).getText().toString());
		assertTrue(((ProgressBar) three.findViewById(R.id.configer_progressBar)).getProgress() > 0);

		// The camera hears the network, joins it and is found on the LAN: the wizard ends
		idle(3);
		// With one device aimed at, the wizard closes both the configuring and the Wi-Fi page as
		// soon as that device is found, here six seconds after sending in all.
		assertTrue(three.isFinishing());
		assertTrue(wifi.isFinishing());
		assertEquals(three.getString(R.string.quik_config_suc), toast());
		lc.restart();
		lc.resume();
		idle(1);
		assertEquals("State: online", state(list, "Nickname: Garage camera"));
		row(list, "Nickname: Garage camera").performClick();
		// Clicking the now-online camera row opens the camera list with isHostCamera set.
		assertTrue(next(list, CameraListActivity.class).getBooleanExtra("isHostCamera", false));
	}

	@Test
	public void countdownListsNewDevicesAndFinishes() {
		onWifi();
		Intent first = new Intent(app, QuikConfigerOne.class);
		// With dev_handle 0 and no dev_sn, the wizard is aimed at no single device. The page keeps
		// running while it lists every device that joins, and an empty password is still sent.
		first.putExtra("dev_handle", 0);
		QuikConfigerThree three = send(toWifiPage(first), "");
		TextView found = (TextView) three.findViewById(R.id.text_lan_dev);
		idle(6);
		// The offline devices joined; the gateway and plug were on the LAN before
		String text = found.getText().toString();
		assertTrue(text, text.startsWith(three.getString(R.string.slave_scan_dev) + "\n" + CAMERA + "\n"));
		assertFalse(text, text.contains("200000000001"));
		assertFalse(three.isFinishing());
		// 6 plus 115 makes 121 seconds after sending. By then the countdown has ended, the cancel
		// button reads as completed and the bar is full.
		idle(115);
		assertEquals(three.getString(R.string.quik_config_completed), ((TextView) three.findViewById(R.id.button_cancle_configer)).getText().toString());
		assertEquals(three.getString(R.string.quik_config_comp), toast());
		assertEquals(100, ((ProgressBar) three.findViewById(R.id.configer_progressBar)).getProgress());
	}

	@Test
	public void cancelStopsSendingSoNoDeviceJoins() {
		onWifi();
		QuikConfigerThree three = send(toWifiPage(new Intent(app, QuikConfigerOne.class)), "wifi-pass");
		// Cancelling closes the configuring page and also the first page, reached through its
		// static qconfigOne. Ten idle seconds later the camera still has no row in the list, so
		// sending had stopped.
		three.findViewById(R.id.button_cancle_configer).performClick();
		assertTrue(three.isFinishing());
		assertTrue(QuikConfigerOne.qconfigOne.isFinishing());
		idle(10);
		PhoneSlaveListActivity list = openList(handle);
		assertNull(row(list, "SN: 2000 0000 0004"));
	}

	/** Leaving with the title bar's back button stops sending too */
	@Test
	public void backStopsSendingSoNoDeviceJoins() {
		onWifi();
		QuikConfigerThree three = send(toWifiPage(new Intent(app, QuikConfigerOne.class)), "wifi-pass");
		three.findViewById(R.id.LinearLayout_custom_title_back).performClick();
		assertTrue(three.isFinishing());
		idle(10);
		// Same ten-second check as the cancel test, reached through the title bar instead of the
		// cancel button.
		assertNull(row(openList(handle), "SN: 2000 0000 0004"));
	}

	@Test
	public void refusedWithoutWifiOrWifiName() {
		// Not on Wi-Fi: the Wi-Fi page says so and closes
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Built without extras. The Wi-Fi check runs during setup, so the page has already toasted
		// and finished when setup returns.
		QuikConfigerWifi wifi = Robolectric.buildActivity(QuikConfigerWifi.class).setup().get();
		assertEquals(wifi.getString(R.string.quik_no_wifi), toast());
		assertTrue(wifi.isFinishing());

		// An empty Wi-Fi name is not sent
		onWifi();
		wifi = Robolectric.buildActivity(QuikConfigerWifi.class).setup().get();
		((EditText) wifi.findViewById(R.id.editText_ssid)).setText("");
		wifi.findViewById(R.id.button_config_next2).performClick();
		assertEquals(wifi.getString(R.string.quik_config_null_ssid), toast());
		// The refused tap starts no activity, so the wizard does not move on to the configuring
		// page.
		assertNull(shadowOf(wifi).getNextStartedActivity());
	}
}
