/*
 * Tests how a tap on a control-screen key behaves in three cases: the key is learned, the key
 * exists but is unlearned, or the key is missing from the equipment. It also tests taps on a
 * deleted equipment, the refusal of an empty key name, and a phone the gateway has not bound. Each
 * test logs in through startAndLogin, finds equipment by name with eq, opens its screen and clicks
 * views. Results are read from events captured by recordEvents, from next() (the next started
 * intent, or null), from key data fetched with key() and from toasts and dialogs.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.enterName;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.key;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.recordEvents;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** A key's three branches on tap (learned, unlearned, missing) and the refusals around them. */
@RunWith(RobolectricTestRunner.class)
public class EquipControlKeysTest {
	/**
	 * Gateway returned by startAndLogin; its equipment and login type are read and changed by the
	 * tests.
	 */
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	@Test
	public void learnedKeyIsSentMissingKeyIsAddedThenLearnedUnlearnedKeyIsLearned() {
		Equipment ac = eq(dev, "Air conditioner");
		EquipControlAirConditionerActivity screen = open(dev, ac);
		// Recording starts after the screen has opened, so the list holds only what the taps below
		// produce.
		List<Integer> events = recordEvents();

		// learned: sent, nothing opens
		screen.findViewById(R.id.rel_power).performClick();
		idle(0.5);
		// A learned key gives exactly one event, 626, and starts nothing.
		assertEquals(Arrays.asList(626), events);
		assertNull(next(screen));

		// missing: added to the equipment first, then learning opens for it
		events.clear();
		screen.findViewById(R.id.rel_cold).performClick();
		// Nothing starts straight after the click: the learning screen opens only after the key
		// has been added, which the idle below lets happen.
		assertNull(next(screen));
		idle(0.5);
		assertTrue(events.contains(620));
		// Key 33 now exists, named with the cold button's string and not yet learned.
		assertEquals(text(R.string.eq_air_btn_cold), key(ac, 33).name);
		assertFalse(key(ac, 33).had_learned);
		Intent learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(33, learn.getIntExtra("key_id", 0));
		assertEquals(text(R.string.eq_air_btn_cold), learn.getStringExtra("key_name"));

		// unlearned: learning opens at once, with no second add and no signal sent
		events.clear();
		// A second tap finds key 33 present but unlearned, so learning opens without waiting for
		// an idle.
		screen.findViewById(R.id.rel_cold).performClick();
		learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(33, learn.getIntExtra("key_id", 0));
		idle(0.5);
		// No event at all, so this tap neither added the key again nor sent anything.
		assertEquals(Arrays.<Integer>asList(), events);
	}

	/** A key tapped after its equipment was deleted only shows the error. */
	@Test
	public void keyOfDeletedEquipmentShowsAnError() {
		Equipment ac = eq(dev, "Air conditioner");
		EquipControlAirConditionerActivity screen = open(dev, ac);
		// Deletes the equipment underneath the open screen; the idle lets the deletion take effect
		// before the tap.
		CLib.ClEqDel(ac.handle);
		idle(0.5);
		// Counting toasts first makes sure the tap shows exactly one new toast, not just that an
		// error toast exists.
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.rel_power).performClick();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(text(R.string.common_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyKeyNameIsRefusedAndUnboundPhoneMayNotLearn() {
		Equipment fan = eq(dev, "Fan");
		EquipControlIRCustomActivity grid = open(dev, fan);
		grid.findViewById(R.id.Button_custom_title_btn1).performClick();
		enterName("");
		idle(0.5);
		// An empty name only shows the add title as a toast, and the fan still has its 2 keys.
		assertEquals(text(R.string.eq_key_add_title), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((Equipment) CLib.ObjLookupByHandle(fan.handle)).key_count);

		// A phone that the gateway has not bound gets the bind offer instead of learning.
		dev.login_type = DevInfo.LT_UNBIND;
		EquipControlTVActivity tv = open(dev, eq(dev, "TV"));
		tv.findViewById(R.id.button_mute).performClick();
		idle(0.5);
		// No learning screen starts; a dialog titled with the no-authority string appears instead.
		assertNull(next(tv));
		assertEquals(text(R.string.no_authority), text(dialog(), R.id.alertTitle));
	}
}
