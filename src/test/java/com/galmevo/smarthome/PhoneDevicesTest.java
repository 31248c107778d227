/*
 * Drives the phone account's device screens through the Host helpers and the CLib device library.
 * Each test starts from an account logged in as PHONE, opens the device list, and checks what is
 * shown and which screen a tap starts. Adding a device is checked by typed serial and password, by
 * a scanned QR code built into a luminance frame, and for each refusal message. Removal, a refused
 * device password, the more menu and an offline device each have their own test. Device state is
 * read back by serial through CLib.DevLookup, and idle lets queued work settle before a screen is
 * checked again.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.PHONE;
import static com.galmevo.smarthome.Host.addDevice;
import static com.galmevo.smarthome.Host.backTo;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.dialogMessage;
import static com.galmevo.smarthome.Host.enterDevice;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.listController;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.openList;
import static com.galmevo.smarthome.Host.popup;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.shownTexts;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.state;
import static com.galmevo.smarthome.Host.tapInDialog;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A phone user's devices: the list, opening, adding, removing, device password, more menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PhoneDevicesTest {
	/**
	 * Account handle from the login before each test; openList, listController and the add screens
	 * are all opened with it.
	 */
	int handle;

	@Before
	public void login() throws Exception {
		start();
		// JUnit runs this before each test, so each test begins with start() and an account logged
		// in with password 123456; UserHandle is the value the screens take.
		handle = Host.login(PHONE, "123456").UserHandle;
	}

	/** The texts that a person sees on the screen */
	private static List<String> texts(Activity a) {
		// Collects the text of each view in the order shownTexts returns them, so contains checks
		// see only those views.
		List<String> out = new ArrayList<String>();
		for (TextView t : shownTexts(a.getWindow().getDecorView()))
			out.add(t.getText().toString());
		return out;
	}

	@Test
	public void listShowsDevicesAndOpensEachByType() {
		// The gateway and the bedside plug are already on the account; the air cleaner, serial
		// 200000000003, is added only by the add tests, so it must be absent here.
		PhoneSlaveListActivity list = openList(handle);
		List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.contains("Nickname: Home gateway"));
		assertEquals("State: online", state(list, "Nickname: Home gateway"));
		assertEquals("State: online", state(list, "Nickname: Bedside plug"));
		assertFalse(shown.contains("Nickname: Air cleaner"));

		// The gateway page takes the device handle as "handle", while the plug page takes it as
		// "dev_handle" and the handle of the plug's first slave object as "handle".
		DevInfo gateway = CLib.DevLookup(200000000001L);
		row(list, "Nickname: Home gateway").performClick();
		assertEquals(gateway.handle, next(list, MainPageActivity.class).getIntExtra("handle", 0));

		DevInfo plug = CLib.DevLookup(200000000002L);
		row(list, "Nickname: Bedside plug").performClick();
		Intent page = next(list, PlugInforActivity.class);
		assertEquals(plug.handle, page.getIntExtra("dev_handle", 0));
		assertEquals(((Slave) plug.objs[0]).handle, page.getIntExtra("handle", 0));
	}

	@Test
	public void addDeviceTypedThenListed() {
		// The controller is kept, not just the activity, so backTo can hand the add screen's
		// result to the list.
		ActivityController<PhoneSlaveListActivity> lc = listController(handle);
		PhoneSlaveListActivity list = lc.get();
		// The + button in the title bar
		PhoneAddDeviceActivity add = addDevice(lc, "2000 0000 0003", "888888");
		// A serial typed in groups with spaces is accepted; success shows a toast and finishes the
		// add screen with RESULT_OK.
		assertEquals(add.getString(R.string.phone_adddevice_ok), toast());
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Intent result = shadowOf(add).getResultIntent();
		// One idle second runs before the result is handed back; then the list must show the new
		// row as online, and the result must carry the new device's handle as dev_handle.
		idle(1);
		backTo(lc, add.getIntent(), result);
		assertEquals("State: online", state(list, "Nickname: Air cleaner"));
		assertEquals(CLib.DevLookup(200000000003L).handle, result.getIntExtra("dev_handle", 0));

		// The air cleaner opens its own page
		row(list, "Nickname: Air cleaner").performClick();
		// A tap on the air cleaner row starts its appliance page with the device handle from the
		// add result.
		assertEquals(result.getIntExtra("dev_handle", 0), next(list, AppliAirCleanerActivity.class).getIntExtra("handle", 0));
	}

	@Test
	public void addDeviceRefusesWrongPasswordUnknownSerialAndEmptyFields() {
		// Built on its own rather than from the list, so no one waits for its result and only
		// toasts and the device library are checked.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneAddDeviceActivity.class);
		it.putExtra("handle", handle);
		PhoneAddDeviceActivity add = Robolectric.buildActivity(PhoneAddDeviceActivity.class, it).setup().get();
		EditText sn = (EditText) add.findViewById(R.id.edit_adddevice_name);
		EditText pwd = (EditText) add.findViewById(R.id.edit_adddevice_pwd);
		View ok = add.findViewById(R.id.btn_adddevice_ok);

		// The checks run in this order: empty serial, serial without password, wrong password,
		// unknown serial; each press shows one toast and the screen stays open throughout.
		ok.performClick();
		assertEquals(add.getString(R.string.info_login_username), toast());
		sn.setText("200000000003");
		ok.performClick();
		assertEquals(add.getString(R.string.info_login_pwd), toast());
		pwd.setText("123123");
		ok.performClick();
		assertEquals(add.getString(R.string.sys_dev_err_pwd), toast());
		// 299999999999 is not known to the device library, so even the right password 888888 gets
		// the not-found message.
		sn.setText("299999999999");
		pwd.setText("888888");
		ok.performClick();
		assertEquals(add.getString(R.string.rs_err_not_found), toast());
		assertFalse(add.isFinishing());
		// After a second of idling, none of the refused attempts has added the air cleaner.
		idle(1);
		assertNull(CLib.DevLookup(200000000003L));
	}

	/** A luminance frame (one byte a pixel) that shows text as a QR code */
	static byte[] frame(String text, int size) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		byte[] y = new byte[size * size];
		for (int j = 0; j < size; j++) {
			// Row-major: with size 200 there are 40000 bytes, and module (i=3, j=1) lands at
			// 1*200+3 = 203; a dark module becomes 0 and a light one 255, as a camera's luminance
			// plane holds them.
			for (int i = 0; i < size; i++)
				y[j * size + i] = (byte) (m.get(i, j) ? 0 : 255);
		}
		return y;
	}

	@Test
	public void addDeviceByScannedCode() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneAddDeviceActivity.class);
		it.putExtra("handle", handle);
		PhoneAddDeviceActivity add = Robolectric.buildActivity(PhoneAddDeviceActivity.class, it).setup().get();
		EditText sn = (EditText) add.findViewById(R.id.edit_adddevice_name);

		// A code that is not a serial number is refused
		add.findViewById(R.id.btn_adddevice_scan).performClick();
		// The scan button starts CaptureActivity for a result; the test decodes a built frame
		// there and hands its result code and intent back to the add screen itself.
		Intent scan = next(add, CaptureActivity.class);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).create().get();
		// decodeFrame returns true for any code it reads, even one that is not a serial, so the
		// refusal comes from the add screen.
		assertTrue(capture.decodeFrame(frame("http://example.com/1234", 200), 200, 200));
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(add.getString(R.string.scan_our_bar_code), toast());
		// Spaces are stripped before comparing because the field may show the serial in groups.
		assertEquals("", sn.getText().toString().replace(" ", ""));

		add.findViewById(R.id.btn_adddevice_scan).performClick();
		scan = next(add, CaptureActivity.class);
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).create().get();
		// A code of the form SN:2000-0000-0003 fills the field with the twelve digits; it is then
		// added like a typed serial.
		assertTrue(capture.decodeFrame(frame("SN:2000-0000-0003", 200), 200, 200));
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("200000000003", sn.getText().toString().replace(" ", ""));
		((EditText) add.findViewById(R.id.edit_adddevice_pwd)).setText("888888");
		add.findViewById(R.id.btn_adddevice_ok).performClick();
		assertEquals(add.getString(R.string.phone_adddevice_ok), toast());
		idle(1);
		assertNotNull(CLib.DevLookup(200000000003L));
	}

	@Test
	public void removeDeviceThenItIsFoundOnTheLan() {
		PhoneSlaveListActivity list = openList(handle);
		// Long press opens the device menu; delete asks for confirmation with its own message
		// before anything is removed.
		row(list, "Nickname: Bedside plug").performLongClick();
		tapInDialog(list.getString(R.string.common_del_dev));
		assertEquals(list.getString(R.string.common_del_dev_sure), dialogMessage());
		tapInDialog(list.getString(R.string.common_ok));
		List<String> shown = texts(list);
		assertFalse(shown.toString(), shown.contains("Nickname: Bedside plug"));
		assertTrue(shown.contains("Nickname: Home gateway"));
		// After removal the device library no longer finds the plug by serial, while the gateway
		// row stays.
		assertNull(CLib.DevLookup(200000000002L));
		// Still on the LAN, the plug is now listed as found there; a tap offers to add it
		assertTrue(shown.contains(list.getString(R.string.slave_lan_scan)));
		// The found-on-LAN row shows the serial in groups of four, and the add screen it starts
		// comes filled with that serial.
		row(list, "SN: 2000 0000 0002").performClick();
		Intent add = next(list, PhoneAddDeviceActivity.class);
		PhoneAddDeviceActivity screen = Robolectric.buildActivity(PhoneAddDeviceActivity.class, add).setup().get();
		assertEquals("200000000002", ((EditText) screen.findViewById(R.id.edit_adddevice_name)).getText().toString().replace(" ", ""));
	}

	@Test
	public void devicePasswordChangedWhenTheDeviceRefusesTheOldOne() {
		PhoneSlaveListActivity list = openList(handle);
		DevInfo plug = CLib.DevLookup(200000000002L);
		// The password that the account keeps for the plug is wrong (set elsewhere)
		assertEquals(CLib.RS_OK, CLib.ClUserModifyLogin(plug.handle, "111111", 1));
		// Within one idle second the list's state for the plug changes from online to the password
		// error text.
		idle(1);
		assertEquals("State: " + list.getString(R.string.sys_dev_err_pwd), state(list, "Nickname: Bedside plug"));

		// A tap asks for the password; an empty one is refused
		row(list, "Nickname: Bedside plug").performClick();
		// While the password is refused, a tap opens a password dialog instead of the plug page.
		assertEquals(list.getString(R.string.info_phone_input_pwd), text(dialog(), R.id.alertTitle));
		tapInDialog(list.getString(R.string.common_ok));
		// OK with an empty field shows the password hint toast and leaves the state unchanged, so
		// a second tap is needed to open the dialog again.
		assertEquals(list.getString(R.string.sys_settings_pwd_desp), toast());
		assertEquals("State: " + list.getString(R.string.sys_dev_err_pwd), state(list, "Nickname: Bedside plug"));
		row(list, "Nickname: Bedside plug").performClick();
		EditText edit = null;
		// The password field is found among the dialog's text views; if there were several
		// EditText views, the last one would be used.
		for (TextView t : shownTexts(dialog())) {
			if (t instanceof EditText)
				edit = (EditText) t;
		}
		edit.setText("888888");
		tapInDialog(list.getString(R.string.common_ok));
		// The right password closes the dialog and brings the plug back online, and a tap then
		// opens the plug page as usual.
		assertFalse(popup().isShowing());
		assertEquals("State: online", state(list, "Nickname: Bedside plug"));
		row(list, "Nickname: Bedside plug").performClick();
		next(list, PlugInforActivity.class);
	}

	@Test
	public void moreMenuOpensEachScreen() {
		PhoneSlaveListActivity list = openList(handle);
		list.findViewById(R.id.Button_custom_title_more).performClick();
		// The drawer's slide animation does not run under Robolectric: end it open
		((DrawerLayout) list.findViewById(R.id.DrawerLayout_main_page_title)).openDrawer(Gravity.RIGHT, false);
		idle(1);
		// Change password receives the account handle; about loads a page whose URL carries the
		// phone's serial with public vendor and app type; quick config opens its first step; exit
		// goes to account switching with the user name and finishes the list.
		row(list, list.getString(R.string.phone_more_modpwd)).performClick();
		assertEquals(handle, next(list, PhoneChangePwdActivity.class).getIntExtra("handle", 0));
		row(list, list.getString(R.string.sys_settings_about)).performClick();
		AppAboutActivity about = Robolectric.buildActivity(AppAboutActivity.class, next(list, AppAboutActivity.class)).setup().get();
		String url = shadowOf((WebView) about.findViewById(R.id.web_about)).getLastLoadedUrl();
		assertTrue(url, url.contains("?devsn=" + PHONE + "&vendorid=public&apptype=public&"));
		row(list, list.getString(R.string.quik_configer)).performClick();
		next(list, QuikConfigerOne.class);
		row(list, list.getString(R.string.phone_more_exit)).performClick();
		Intent out = next(list, SwitchAccountActivity.class);
		assertEquals(PHONE, out.getStringExtra("username"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void offlineDeviceTellsItIsOffline() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneAddDeviceActivity.class);
		it.putExtra("handle", handle);
		// Serial 200000000004 is added on an add screen of its own before the list opens, so the
		// list starts with the camera already on the account.
		enterDevice(Robolectric.buildActivity(PhoneAddDeviceActivity.class, it).setup().get(), "200000000004", "000000");
		PhoneSlaveListActivity list = openList(handle);
		assertEquals("State: offline", state(list, "Nickname: Garage camera"));
		// A tap on an offline device only shows a toast; no activity is started.
		row(list, "Nickname: Garage camera").performClick();
		assertEquals(list.getString(R.string.sys_dev_offline), toast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
