/*
 * Tests the start path with Robolectric. Before each test, Host.start() runs and its returned
 * Context is kept for shared preferences and the user database. afterSplash builds a fresh
 * SplashActivity and returns the intent it launches, so a test sets a preference or stores a user
 * first to choose the route. The other tests drive the phone register and login screens by clicks
 * and typed text. They then check which screen opens next and which one is finishing.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The start path: the service that CLibApplication starts, the splash and its next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context app;

	@Before
	public void startService() {
		app = start();
	}

	private Intent afterSplash() {
		// Every call builds a new splash, so one test can call this twice after changing what is
		// stored in between.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The two idles pin the splash delay: after 2 s nothing may have started, after 4 s one
		// activity must have. A delay of 2 s or less fails the assertNull, and one over 4 s
		// returns null here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// getNextStartedActivity also removes the intent, unlike the peek above.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensRegistration() {
		Intent next = afterSplash();
		// With no preference set, the splash sends a first run to the number screen in register
		// mode.
		assertEquals(PhoneInputNumActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isRegister", false));
	}

	@Test
	public void recordedLoginOpensLoginThenSwitchAccount() {
		// commit() writes at once, so the splash built next reads the flag from the "i+Home"
		// preferences.
		app.getSharedPreferences("i+Home", Context.MODE_PRIVATE).edit().putBoolean("not_first_login", true).commit();
		assertEquals(PhoneLoginActivity.class.getName(), afterSplash().getComponent().getClassName());

		UserInfo user = new UserInfo();
		user.username = "13800138000";
		user.password = "123456";
		user.is_phone_user = true;
		user.is_login = true;
		// With a logged-in phone user stored, the same flag sends the splash to the account
		// switcher, carrying the stored username.
		SQLiteHelper.getInstance().update_or_insert_user(app, user, true, 0);
		Intent next = afterSplash();
		assertEquals(SwitchAccountActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13800138000", next.getStringExtra("username"));
	}

	/** Back from a second register screen, a login still closes the first one */
	@Test
	public void loginClosesTheFirstOfTwoRegisterScreens() {
		// Built from the splash's intent, the first register screen carries isRegister true.
		ActivityController<PhoneInputNumActivity> first = Robolectric.buildActivity(PhoneInputNumActivity.class, afterSplash()).setup();
		// The chain is first register screen, then login through the has-user button, then a
		// second register screen through the title button.
		click(first.get(), R.id.btn_user_inputnum_has_user);
		first.pause().stop();
		ActivityController<PhoneLoginActivity> login = Robolectric.buildActivity(PhoneLoginActivity.class,
				next(first.get(), PhoneLoginActivity.class)).setup();
		click(login.get(), R.id.Button_custom_title_btn1);
		login.pause().stop();
		ActivityController<PhoneInputNumActivity> second = Robolectric.buildActivity(PhoneInputNumActivity.class,
				next(login.get(), PhoneInputNumActivity.class)).setup();
		// The second register screen is backed out of and destroyed, so the login screen comes
		// back to the top through restart, start and resume.
		second.get().onBackPressed();
		second.pause().stop().destroy();
		login.restart().start().resume();
		type(login.get(), R.id.edit_loginphone_phone, "13800138000");
		type(login.get(), R.id.edit_loginphone_pwd, "123456");
		click(login.get(), R.id.btn_loginphone_login);
		// One second lets the login reply reach the main looper.
		idle(1);
		Robolectric.buildActivity(BridgeActivity.class, next(login.get(), BridgeActivity.class)).setup();
		// The first register screen was stopped but never destroyed, and it must be finishing once
		// the login has gone through.
		assertTrue(first.get().isFinishing());
	}

	@Test
	public void libraryEventReachesTheActivityStartedLast() {
		PhoneInputNumActivity first = Robolectric.buildActivity(PhoneInputNumActivity.class).setup().get();
		// Both activities stay alive, so the event must reach only the login screen built last.
		PhoneLoginActivity last = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
		((EditText) last.findViewById(R.id.edit_loginphone_phone)).setText("13800138000");
		((EditText) last.findViewById(R.id.edit_loginphone_pwd)).setText("123456");
		last.findViewById(R.id.btn_loginphone_login).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The login event went from CLib.handler through CLibService to the login screen, which
		// opens the phone user's device list.
		Intent next = shadowOf(last).getNextStartedActivity();
		assertEquals(BridgeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PhoneSlaveListActivity.class.getName(), next.getStringExtra("class"));
		// The first screen must have started nothing, proving it did not also handle the event.
		assertNull(shadowOf(first).getNextStartedActivity());
	}
}
