/*
 * Logs in the air cleaner by serial and password, checks that the page the login leads to is
 * AppliAirCleanerActivity, and builds that page from the same intent. Each test presses the page's
 * controls and compares the screen text, toasts and the IaAirCleaner state that CLib holds for the
 * device's handle. The speed, ultraviolet and anion controls refuse to act until power is on.
 * Speed and timer are chosen in dialogs that the tests drive through Host.dialog and Host.click.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.pageAfterLogin;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.IaAirCleaner;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The air cleaner logged in by serial number. */
@RunWith(RobolectricTestRunner.class)
public class AirCleanerTest {
	/**
	 * The air cleaner page built in open from the login's intent.
	 */
	private AppliAirCleanerActivity page;
	/**
	 * The device handle taken from that intent's "handle" extra.
	 */
	private int handle;

	@Before
	public void open() throws Exception {
		start();
		Intent it = pageAfterLogin(login("200000000003", "888888"));
		assertEquals(AppliAirCleanerActivity.class.getName(), it.getComponent().getClassName());
		// Falls back to 0 if the extra is missing.
		handle = it.getIntExtra("handle", 0);
		page = Robolectric.buildActivity(AppliAirCleanerActivity.class, it).setup().get();
	}

	private IaAirCleaner held() {
		// Looks the device up on every call, so after idle the values reflect the device's latest
		// state.
		return CLib.DevLookup(handle).aircleaner;
	}

	private void powerOn() {
		page.findViewById(R.id.butt_power_on).performClick();
		idle(1);
	}

	@Test
	public void turnsOnAndOffAndRedrawsOnEvents() {
		assertEquals("Air cleaner", page.text_title.getText().toString());
		assertEquals(text(R.string.appli_state_standby), text(page, R.id.txt_state));
		// The figures shown before any command is sent.
		assertEquals("35", text(page, R.id.txt_main_center_num));
		assertEquals("23", text(page, R.id.txt_small_left));
		assertEquals("45", text(page, R.id.txt_small_right));
		assertEquals("0W", text(page, R.id.txt_now_w));

		page.findViewById(R.id.butt_power_on).performClick();
		// The state text changes on the click itself, before idle lets the command finish.
		assertEquals(text(R.string.appli_state_working), text(page, R.id.txt_state));
		idle(1);
		assertEquals(text(R.string.appli_info_power_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(held().onoff);
		// the device's change (event 4) redraws the figures
		assertEquals("40W", text(page, R.id.txt_now_w));

		page.findViewById(R.id.butt_power_on).performClick();
		// Pressing power on while already on only gives a toast.
		assertEquals(text(R.string.appli_on_already), ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.butt_power_off).performClick();
		idle(1);
		assertEquals(text(R.string.appli_state_standby), text(page, R.id.txt_state));
		assertFalse(held().onoff);
		assertEquals("0W", text(page, R.id.txt_now_w));
	}

	@Test
	public void speedUltravioletAndAnionWaitForPowerOn() {
		int[] buttons = { R.id.button_wind, R.id.button_ultraviolet, R.id.button_anion };
		for (int b : buttons) {
			// Clears earlier toasts so each check sees the toast from its own click.
			ShadowToast.reset();
			page.findViewById(b).performClick();
			assertEquals(text(R.string.appli_on_first), ShadowToast.getTextOfLatestToast());
		}
		idle(1);
		// The refused clicks leave the defaults in place: speed 2, shown as low, with ultraviolet
		// and anion off.
		assertEquals(2, held().speed);
		assertFalse(held().ultra);
		assertFalse(held().anion);
	}

	@Test
	public void setsSpeedUltravioletAndAnion() {
		powerOn();
		assertEquals(text(R.string.appli_aircleaner_wind) + text(R.string.appli_wind_low), text(page, R.id.txt_wind));
		page.findViewById(R.id.button_wind).performClick();
		// Picks the high option in the speed dialog by its text, and asserts that the option was
		// found.
		assertTrue(click(dialog(), text(R.string.appli_wind_hi)));
		idle(1);
		// High is stored as speed 4.
		assertEquals(4, held().speed);
		assertEquals(text(R.string.appli_aircleaner_wind) + text(R.string.appli_wind_hi), text(page, R.id.txt_wind));

		page.findViewById(R.id.button_ultraviolet).performClick();
		idle(1);
		assertEquals(text(R.string.appli_info_ultr_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(held().ultra);
		assertEquals(text(R.string.appli_aircleaner_ultr) + text(R.string.appli_on), text(page, R.id.txt_ultr));

		page.findViewById(R.id.button_anion).performClick();
		idle(1);
		assertTrue(held().anion);
		assertEquals(text(R.string.appli_aircleaner_anion) + text(R.string.appli_on), text(page, R.id.txt_anion));
		// A second press turns anion off again.
		page.findViewById(R.id.button_anion).performClick();
		idle(1);
		assertFalse(held().anion);
		assertEquals(text(R.string.appli_aircleaner_anion) + text(R.string.appli_off), text(page, R.id.txt_anion));
	}

	private void chooseHours(int hours) {
		View chooser = dialog();
		((WheelView) chooser.findViewById(R.id.hour)).setCurrentItem(hours);
		assertTrue(click(chooser, text(R.string.common_ok)));
		idle(1);
	}

	@Test
	public void timerFromItsButtonAndFromItsCountdown() {
		powerOn();
		assertEquals(View.INVISIBLE, page.findViewById(R.id.timer_info).getVisibility());
		page.findViewById(R.id.button_timer).performClick();
		chooseHours(3);
		// Three hours are stored as 180 minutes.
		assertEquals(180, held().timer);
		assertEquals(View.VISIBLE, page.findViewById(R.id.timer_info).getVisibility());
		// The countdown shows the duration formatted by TimeUtils, followed by the timer-off text.
		assertEquals(TimeUtils.durationFormat(page, 180, true) + text(R.string.appli_timer_off), text(page, R.id.timer_info));

		// the countdown itself (bound as @OnClick(R.id.timer_info)) opens the same chooser
		page.findViewById(R.id.timer_info).performClick();
		// Choosing 0 hours clears the timer, and the countdown is hidden again.
		chooseHours(0);
		assertEquals(0, held().timer);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.timer_info).getVisibility());
	}
}
