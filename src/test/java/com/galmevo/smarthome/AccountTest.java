/*
 * Drives the account screens under Robolectric and checks what a person would see after each step:
 * toasts, dialog messages, the next started activity and the user records CLib holds. Each test
 * builds an activity, fills fields with type, presses buttons with click, and calls idle before
 * reading results. Registration and password reset both go from the number screen to the code
 * screen, with the code read back from log lines tagged CLibStub. Device login is covered three
 * ways: a typed serial, a row picked from the LAN popup, and a Code 128 frame passed through the
 * scanner screen. Every test starts from the state that start() sets up in @Before.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.PHONE;
import static com.galmevo.smarthome.Host.bridgedTo;
import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.deviceLogin;
import static com.galmevo.smarthome.Host.dialogMessage;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.phoneLogin;
import static com.galmevo.smarthome.Host.popup;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static com.galmevo.smarthome.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.SQLiteHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts: register, reset password, phone login and device login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The Context that start() returns, used to build intents and to look up the expected string
	 * resources.
	 */
	Context app;

	@Before
	public void startService() throws Exception {
		app = start();
	}

	/** The code that the stand-in "texted" to phone, read from the log as a person would */
	static String smsCode(String phone) {
		// Every matching log line overwrites this, so when a number was sent more than one code,
		// the last one logged is returned.
		String code = null;
		// The phone number is placed into the pattern as it is, which is only sound because it
		// holds nothing but digits.
		Pattern p = Pattern.compile("SMS to " + phone + ": your verification code is (\\d+)");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CLibStub")) {
			Matcher m = p.matcher(item.msg);
			if (m.find())
				code = m.group(1);
		}
		// Fails the test at this point when no log line matched, rather than passing null on to
		// the code field.
		assertNotNull("no code sent to " + phone, code);
		return code;
	}

	/** Enters a number on the first screen and asks for a code; returns the code screen */
	PhoneInputCaptchaActivity requestCode(boolean register, String phone) {
		Intent it = new Intent(app, PhoneInputNumActivity.class);
		// With the extra the number screen runs registration; without it, the reset flow runs,
		// which only accepts registered numbers.
		if (register)
			it.putExtra("isRegister", true);
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before typing.
		PhoneInputNumActivity num = Robolectric.buildActivity(PhoneInputNumActivity.class, it).setup().get();
		type(num, R.id.edit_phone_inputnum, phone);
		click(num, R.id.btn_user_inputnum_save);
		// Lets the work the button started finish before the next started activity is read.
		idle(1);
		// getNextStartedActivity takes the intent off the queue, so a later call only sees
		// activities started after this one.
		Intent next = shadowOf(num).getNextStartedActivity();
		assertEquals(PhoneInputCaptchaActivity.class.getName(), next.getComponent().getClassName());
		// Built from the exact intent the number screen sent, so the code screen receives the same
		// extras.
		PhoneInputCaptchaActivity captcha = Robolectric.buildActivity(PhoneInputCaptchaActivity.class, next).setup().get();
		// Checks that the number typed on the first screen reached the code screen.
		assertEquals(phone, text(captcha, R.id.TextViewt_user_register_identifying_phone));
		return captcha;
	}

	/**
	 * Fills the code, password and repeat fields, then submits and waits. Each call overwrites all
	 * three fields, so one code screen can be reused for several attempts.
	 */
	static void sendCode(PhoneInputCaptchaActivity captcha, String code, String pwd, String again) {
		type(captcha, R.id.editText_user_register_identifying, code);
		type(captcha, R.id.EditText_user_register_set_pwd, pwd);
		type(captcha, R.id.EditText_user_register_set_pwd_again, again);
		click(captcha, R.id.btn_user_register_save);
		idle(1);
	}

	@Test
	public void registerLogsTheNewAccountIn() {
		PhoneInputCaptchaActivity captcha = requestCode(true, "13900001111");
		sendCode(captcha, smsCode("13900001111"), "secret1", "secret1");
		// Registration leads to the phone device list.
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(captcha));
		// Registration also leaves the new account logged in within CLib.
		assertTrue(CLib.UserLookupbyUsername("13900001111").is_login);
	}

	@Test
	public void registerRefusesTakenNumberWrongCodeAndUnequalPasswords() {
		PhoneInputNumActivity num = Robolectric.buildActivity(PhoneInputNumActivity.class,
				new Intent(app, PhoneInputNumActivity.class).putExtra("isRegister", true)).setup().get();
		// PHONE is already registered, so the register flow refuses it with a toast and opens
		// nothing.
		type(num, R.id.edit_phone_inputnum, PHONE);
		click(num, R.id.btn_user_inputnum_save);
		idle(1);
		assertEquals(app.getString(R.string.info_phone_registered), toast());
		assertNull(shadowOf(num).getNextStartedActivity());

		PhoneInputCaptchaActivity captcha = requestCode(true, "13900002222");
		String code = smsCode("13900002222");
		// Drops the first digit, so the code is one digit short. For example, "482913" becomes
		// "82913".
		sendCode(captcha, code.substring(1), "secret1", "secret1");
		assertEquals(app.getString(R.string.info_phone_input_rightvcode), toast());
		// The right code with two different passwords.
		sendCode(captcha, code, "secret1", "secret2");
		assertEquals(app.getString(R.string.info_phone_input_not_same), toast());
		// The right code with empty passwords, refused with the prompt to enter a password.
		sendCode(captcha, code, "", "");
		assertEquals(app.getString(R.string.info_phone_input_pwd), toast());
		// A wrong code of six digits that differs from the real one: "111111" if the sent code is
		// "000000", otherwise "000000".
		String wrong = code.equals("000000") ? "111111" : "000000";
		sendCode(captcha, wrong, "secret1", "secret1");
		assertEquals(app.getString(R.string.info_phone_input_rightvcode), toast());
		// None of the refused attempts started an activity.
		assertNull(shadowOf(captcha).getNextStartedActivity());
		// the code that was sent still works after the refusals
		sendCode(captcha, code, "secret1", "secret1");
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(captcha));
	}

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() {
		// Passing false selects the reset flow, here for the account that already exists.
		PhoneInputCaptchaActivity captcha = requestCode(false, PHONE);
		sendCode(captcha, smsCode(PHONE), "newpass", "newpass");
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(captcha));

		// Empties CLib.UserList before the logins below, so they begin with no account entry left
		// over from the reset.
		CLib.UserList.clear();
		// The password the account had before the reset must now be refused.
		PhoneLoginActivity old = phoneLogin(PHONE, "123456");
		assertEquals(app.getString(R.string.info_login_wrongnickpwd), toast());
		assertNull(shadowOf(old).getNextStartedActivity());
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(phoneLogin(PHONE, "newpass")));
	}

	@Test
	public void resetRefusesAnUnregisteredNumber() {
		PhoneInputNumActivity num = Robolectric.buildActivity(PhoneInputNumActivity.class).setup().get();
		type(num, R.id.edit_phone_inputnum, "13900003333");
		click(num, R.id.btn_user_inputnum_save);
		idle(1);
		assertEquals(app.getString(R.string.login_phone_vcodefail), toast());
		assertNull(shadowOf(num).getNextStartedActivity());
	}

	@Test
	public void phoneLoginFromTheRememberedAccounts() {
		UserInfo saved = new UserInfo();
		saved.username = PHONE;
		saved.password = "123456";
		saved.is_phone_user = true;
		saved.is_login = true;
		// Stores PHONE as a remembered phone account along with its password, so the login screen
		// can offer it.
		SQLiteHelper.getInstance().update_or_insert_user(app, saved, true, 0);

		PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
		// Tapping the account field opens a popup listing the remembered accounts.
		click(login, R.id.txt_phone_accout);
		PopupWindow pop = popup();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView();
		// Builds row 0 directly from the popup list's adapter so it can be read and clicked.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(PHONE, ((TextView) row.findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		// performClick returns true only when a click listener is set, so this also checks that
		// the row reacts to a tap.
		assertTrue(row.findViewById(R.id.rel_list_defualt).performClick());
		// Picking the account fills in its saved password.
		assertEquals("123456", text(login, R.id.edit_loginphone_pwd));
		click(login, R.id.btn_loginphone_login);
		idle(1);
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(login));
	}

	@Test
	public void phoneLoginRefusesWrongPasswordAndUnknownNumber() {
		PhoneLoginActivity login = phoneLogin(PHONE, "654321");
		assertEquals(app.getString(R.string.info_login_wrongnickpwd), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// then the right one: the live session is the one that the account's name finds
		phoneLogin(PHONE, "123456");
		assertTrue(CLib.UserLookupbyUsername(PHONE).is_login);
		// A number with no account gets a different message from a wrong password.
		phoneLogin("13900004444", "123456");
		assertEquals(app.getString(R.string.info_login_noregister), toast());
	}

	/** A second login from the same screen opens the device list again */
	@Test
	public void phoneLoginAgainFromTheSameScreen() {
		PhoneLoginActivity login = phoneLogin(PHONE, "123456");
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(login));
		// A second press on the same login screen, without rebuilding the activity.
		click(login, R.id.btn_loginphone_login);
		idle(1);
		// Opens the phone device list again, just as the first login did.
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(login));
	}

	@Test
	public void deviceLoginOpensTheDevicePage() {
		DeviceLoginActivity login = deviceLogin(GATEWAY, "123456");
		assertEquals(MainPageActivity.class.getName(), bridgedTo(login));
	}

	@Test
	public void deviceLoginRefusesWrongPasswordUnknownSerialAndPhoneNumber() {
		DeviceLoginActivity login = deviceLogin(GATEWAY, "654321");
		// A wrong device password is reported in a dialog, not a toast.
		assertEquals(app.getString(R.string.sys_dev_err_pwd), dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		// An unknown serial gets its own dialog message.
		deviceLogin("299999999999", "123456");
		assertEquals(app.getString(R.string.sys_dev_err_sn), dialogMessage());
		// A phone number typed as a device serial is refused with a toast.
		deviceLogin(PHONE, "123456");
		assertEquals(app.getString(R.string.login_device_input_phone), toast());
	}

	@Test
	public void deviceLoginPickedFromTheLanProbe() {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		// This button opens a popup of the devices found on the LAN.
		click(login, R.id.Button_device_login_select_more);
		PopupWindow pop = popup();
		ListView list = (ListView) pop.getContentView();
		View plug = null;
		// Checks every row and keeps the last one whose serial, with spaces removed, matches,
		// since the list can show the serial with spacing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txt_list_defualt_desp1)).getText().toString().replace(" ", "").equals("200000000002"))
				plug = row;
		}
		assertNotNull("the plug on the LAN is not listed", plug);
		assertTrue(plug.findViewById(R.id.rel_list_defualt).performClick());
		type(login, R.id.EditText_device_login_pwd, "888888");
		click(login, R.id.Button_device_login_login);
		idle(1);
		// The plug logs in and opens its own info page rather than the main page.
		assertEquals(PlugInforActivity.class.getName(), bridgedTo(login));
	}

	/** A camera frame (NV21: luminance, then chroma) that shows text as a Code 128 bar code */
	static byte[] frameShowing(String text, int width, int height) throws Exception {
		// The writer returns a width by height matrix in which true marks a dark bar.
		BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height);
		// NV21 size is a full luminance plane plus half as much again for the chroma. For 480 by
		// 120 that is 57600 + 28800 = 86400 bytes.
		byte[] yuv = new byte[width * height * 3 / 2];
		// 128 leaves the chroma neutral. The luminance bytes are all rewritten below.
		java.util.Arrays.fill(yuv, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				yuv[y * width + x] = bars.get(x, y) ? (byte) 0 : (byte) 255;
		return yuv;
	}

	/** Scans text with the camera screen that the title button opens */
	static void scan(DeviceLoginActivity login, String text) throws Exception {
		click(login, R.id.Button_custom_title_btn1);
		// The title button starts the scanner for a result, so it is read from the
		// started-for-result queue.
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// decodeFrame reports whether it read a code, and on success the scanner finishes itself.
		assertTrue(capture.decodeFrame(frameShowing(text, 480, 120), 480, 120));
		assertTrue(capture.isFinishing());
		// Passes the scanner's result code and intent back to the login screen, in the same way
		// Android would return a result.
		shadowOf(login).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Test
	public void deviceLoginWithTheScannedSerialNumber() throws Exception {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		// Leftover text that the scan must clear.
		type(login, R.id.EditText_device_login_pwd, "left over");
		scan(login, "SN:2000-0000-0002");
		// The serial is kept as its twelve digits, with the prefix and dashes dropped.
		assertEquals("200000000002", text(login, R.id.EditText_device_login_username).replace(" ", ""));
		assertEquals("", text(login, R.id.EditText_device_login_pwd));
		type(login, R.id.EditText_device_login_pwd, "888888");
		click(login, R.id.Button_device_login_login);
		idle(1);
		assertEquals(PlugInforActivity.class.getName(), bridgedTo(login));
	}

	@Test
	public void scanRefusesACodeWithoutTwelveDigits() throws Exception {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		// This code carries only ten digits, so it is refused.
		scan(login, "SN:2000-0000-02");
		assertEquals(app.getString(R.string.scan_our_bar_code), toast());
		// After the refusal the username field stays empty.
		assertEquals("", text(login, R.id.EditText_device_login_username));
	}
}
