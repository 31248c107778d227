/*
 * Tests switching account, changing the password, the declaration and about pages, and the app
 * update offer at login. The tests log in through the Host helpers, then open each screen with an
 * intent that carries the logged-in user's handle from CLib.UserLookupbyUsername. Config caches
 * the version it read, so the @After method clears it after every test, and the update test also
 * clears it after changing the installed version. The update test registers UpdateService's binder
 * for bindService, starts StandInHttpServer, accepts the offer, then waits for the download thread
 * before checking that the file was removed.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.http.HttpParameters;
import com.ixnezo.http.StandInHttpServer;
import com.ixnezo.http.Utility;
import com.ixnezo.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Accounts: switch account, change password, the declaration and about pages, and the update. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {
	/**
	 * Context from start(), used for intents and for the expected strings.
	 */
	Context app;

	@Before
	public void startService() throws Exception {
		app = start();
	}

	@After
	public void forgetVersion() {
		// Config keeps the version it read; the next test reads the installed one again
		Config._instance = null;
	}

	/** Logs the phone account in and opens the switch screen as the device list's Exit does */
	SwitchAccountActivity switchFromPhoneAccount() {
		// Logs PHONE in so that CLib holds a user record whose handle can be given to the switch
		// screen.
		bridgedTo(phoneLogin(PHONE, "123456"));
		int handle = CLib.UserLookupbyUsername(PHONE).UserHandle;
		Intent it = new Intent(app, SwitchAccountActivity.class).putExtra("handle", handle).putExtra("username", PHONE);
		SwitchAccountActivity sw = Robolectric.buildActivity(SwitchAccountActivity.class, it).setup().get();
		// Opening the switch screen already logged the handle out: neither lookup finds it
		// afterwards.
		assertNull(CLib.UserLookup(handle));
		assertNull(CLib.ClUserGetInfo(handle));
		// The switch screen shows the username passed in the intent.
		assertEquals(PHONE, text(sw, R.id.TextView_page_switch_account_username));
		return sw;
	}

	@Test
	public void switchAccountLogsOutThenLogsTheAccountInAgain() {
		SwitchAccountActivity sw = switchFromPhoneAccount();
		type(sw, R.id.EditText_page_switch_account_pwd, "123456");
		click(sw, R.id.Button_page_switch_account_login);
		idle(1);
		// Logging in again from the switch screen leads back to the phone device list.
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(sw));
	}

	@Test
	public void switchAccountRefusesWrongPasswordAndOpensOnceOnADoubleTap() {
		SwitchAccountActivity sw = switchFromPhoneAccount();
		type(sw, R.id.EditText_page_switch_account_pwd, "654321");
		click(sw, R.id.Button_page_switch_account_login);
		idle(1);
		// A wrong password gets the device password error dialog, and no activity starts.
		assertEquals(app.getString(R.string.sys_dev_err_pwd), dialogMessage());
		assertNull(shadowOf(sw).getNextStartedActivity());
		// the second tap finds the pending session and logs it in again
		type(sw, R.id.EditText_page_switch_account_pwd, "123456");
		click(sw, R.id.Button_page_switch_account_login);
		// Two taps before idle runs. Only one device list may open, which the null check below
		// confirms once bridgedTo has consumed the first.
		click(sw, R.id.Button_page_switch_account_login);
		idle(1);
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(sw));
		assertNull(shadowOf(sw).getNextStartedActivity());
	}

	/**
	 * Opens the change screen for handle, fills old, new and repeat, submits and waits. The screen
	 * is returned so callers can check isFinishing.
	 */
	PhoneChangePwdActivity changePassword(int handle, String old, String pwd, String again) {
		Intent it = new Intent(app, PhoneChangePwdActivity.class).putExtra("handle", handle);
		PhoneChangePwdActivity change = Robolectric.buildActivity(PhoneChangePwdActivity.class, it).setup().get();
		type(change, R.id.edit_changepwd_input1, old);
		type(change, R.id.edit_changepwd_input2, pwd);
		type(change, R.id.edit_changepwd_input3, again);
		click(change, R.id.btn_changepwd_ok);
		idle(1);
		return change;
	}

	@Test
	public void changedPasswordWorksAtTheNextLogin() {
		bridgedTo(phoneLogin(PHONE, "123456"));
		int handle = CLib.UserLookupbyUsername(PHONE).UserHandle;
		// A successful change closes the screen.
		assertTrue(changePassword(handle, "123456", "abcdef", "abcdef").isFinishing());
		assertEquals(app.getString(R.string.sys_settings_pwd_ok), toast());

		// Logs out and empties the user list, so the next logins are checked against the stored
		// password.
		CLib.ClUserLogout(handle);
		CLib.UserList.clear();
		phoneLogin(PHONE, "123456");
		assertEquals(app.getString(R.string.info_login_wrongnickpwd), toast());
		assertEquals(PhoneSlaveListActivity.class.getName(), bridgedTo(phoneLogin(PHONE, "abcdef")));
	}

	@Test
	public void changePasswordRefusesSameUnequalAndWrongOld() {
		bridgedTo(phoneLogin(PHONE, "123456"));
		int handle = CLib.UserLookupbyUsername(PHONE).UserHandle;
		// A new password equal to the old one is refused, and the screen stays open.
		assertFalse(changePassword(handle, "123456", "123456", "123456").isFinishing());
		assertEquals(app.getString(R.string.info_changepwd_same), toast());
		changePassword(handle, "123456", "abcdef", "abcdeg");
		assertEquals(app.getString(R.string.info_changepwd_notsame), toast());
		changePassword(handle, "000000", "abcdef", "abcdef");
		assertEquals(app.getString(R.string.info_changepwd_errold), toast());
		// After three refusals the account still has its original password.
		assertTrue(CLib.ClUserSamePassword(handle, "123456"));
	}

	/**
	 * Searches v and every view below it, depth first, for a TextView whose text contains text. A
	 * partial match is enough.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		// The loop condition checks the type on every pass, so a view that is not a group skips
		// the loop and returns false.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		}
		return false;
	}

	@Test
	public void declarationOpensFromTheNumberScreen() {
		PhoneInputNumActivity num = Robolectric.buildActivity(PhoneInputNumActivity.class).setup().get();
		// The clause text on the number screen opens the declaration.
		click(num, R.id.txt_phone_inputnum_clause);
		Intent next = shadowOf(num).getNextStartedActivity();
		assertEquals(PhoneAppDeclareActivity.class.getName(), next.getComponent().getClassName());
		Activity declare = Robolectric.buildActivity(PhoneAppDeclareActivity.class, next).setup().get();
		View screen = declare.getWindow().getDecorView();
		assertTrue(shows(screen, app.getString(R.string.phone_declare_title)));
		assertTrue(shows(screen, app.getString(R.string.login_phone_numdesp_dirdesp)));
	}

	@Test
	public void aboutLoadsThePageForTheDeviceAndVersion() throws Exception {
		bridgedTo(deviceLogin(GATEWAY, "123456"));
		int handle = CLib.UserLookupbyUsername(GATEWAY).UserHandle;
		AppAboutActivity about = Robolectric.buildActivity(AppAboutActivity.class,
				new Intent(app, AppAboutActivity.class).putExtra("handle", handle)).setup().get();
		String url = shadowOf((WebView) about.findViewById(R.id.web_about)).getLastLoadedUrl();
		// The expected language parameter is "english" when Config reports "en" and "chinese" for
		// any other language.
		String language = Config.getInstance(app).getLanguage().equals("en") ? "english" : "chinese";
		// The page URL carries the device serial, the app version and the language chosen above.
		assertEquals("http://www.vendor.example/about/index.html?devsn=" + GATEWAY + "&vendorid=public&apptype=public"
				+ "&version=1.0.1&clientype=android&language=" + language, url);

		// Fetching the URL from the server shows that the page it names can be loaded and mentions
		// the device.
		StandInHttpServer.start();
		// openUrl throws unless the server answers 200
		assertTrue(Utility.openUrl(app, url, "GET", new HttpParameters()).contains("Device " + GATEWAY));
	}

	@Test
	public void loginOffersTheUpdateAndTheUnsignedDownloadIsRefused() throws Exception {
		// an older app is installed than the one that the server offers (1.0)
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Set below the 1.0 that the server offers, so the login should offer the update.
		installed.versionName = "0.9";
		// Clears the cached Config so it reads the version just set.
		Config._instance = null;
		// Reports external storage as mounted, because the download is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the service directly and registers its binder, so the app's bindService receives
		// this instance and the test can watch its progress.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		UpdateService.DownloadBinder binder = (UpdateService.DownloadBinder) service.onBind(null);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, UpdateService.class), binder);
		StandInHttpServer.start();

		DeviceLoginActivity login = deviceLogin(GATEWAY, "123456");
		// Nothing starts while the offer is showing.
		assertNull(shadowOf(login).getNextStartedActivity());
		PopupWindow offer = popup();
		// The expected text is the lowerversion string with its %s replaced by the offered
		// version.
		assertTrue(shows(offer.getContentView(), app.getString(R.string.lowerversion).replace("%s", "1.0")));
		assertTrue(shows(offer.getContentView(), "Faster login"));
		// "Do not remind me" ticked
		((CheckBox) offer.getContentView().findViewById(R.id.update_dialog_checkBox)).setChecked(true);
		// button1 accepts the offer, after which the login continues to the main page.
		assertTrue(offer.getContentView().findViewById(R.id.button1).performClick());
		idle(1);
		assertEquals(MainPageActivity.class.getName(), bridgedTo(login));

		// the download runs on its own thread
		for (int i = 0; i < 100 && !binder.isCancelled(); i++)
			Thread.sleep(100);
		assertTrue(binder.isCancelled());
		// Progress 100 shows that the whole file arrived before it was refused.
		assertEquals(100, binder.getProgress());
		idle(1);
		// downloaded whole, but it is not signed as the app is: deleted, and no installer opens
		assertEquals(app.getString(R.string.err_file_does_not_exist), toast());
		// The downloaded package was deleted.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ihome/update/i+Home.1.0.apk").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The update directory remains even though its file was removed.
		assertNotNull(new File(Environment.getExternalStorageDirectory(), "ihome/update").list());
		// the same version is not offered again
		assertEquals(MainPageActivity.class.getName(), bridgedTo(deviceLogin(GATEWAY, "123456")));
	}
}
