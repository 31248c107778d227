package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.setup;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.EquipmentAddInfo;
import com.ixnezo.clib.Key;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Learning a key in EquipLearnActivity: IR, RF host, RF general and alarm, with the extras the
 * control screens pass, against the stand-in's learn events.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class KeyLearnTest {
	/**
	 * The logged-in gateway; its handle is passed to every learn screen and used for every
	 * equipment lookup.
	 */
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** A new key, not learned yet, as a control screen adds it before learning. */
	private Key newKey(String eq, int key_id, String name) {
		// Adding a key is asynchronous, so the idle lets the event arrive before the key is looked
		// up.
		CLib.EqAddKey(RuntimeEnvironment.getApplication(), eq(dev, eq).handle, key_id, name);
		idle(1);
		// eq looks the device up again by handle, so this scans the key array as the library holds
		// it after the add.
		for (Key k : eq(dev, eq).key) {
			if (k.key_id == key_id) {
				// The key must start unlearned, so later had_learned checks show what the learn
				// screen did.
				assertFalse(k.had_learned);
				return k;
			}
		}
		// Reached when no key with this id exists after the wait.
		throw new AssertionError("key not added");
	}

	private ActivityController<EquipLearnActivity> learn(String eq, Key key, int mode) {
		Bundle b = new Bundle();
		b.putString("key_name", key.name);
		b.putInt("key_id", key.key_id);
		b.putInt("eq_handle", eq(dev, eq).handle);
		b.putInt("handle", dev.handle);
		b.putInt("learn_mode", mode);
		// setup creates, starts and resumes the screen; the controller is returned so a test can
		// pause and stop it.
		ActivityController<EquipLearnActivity> c = setup(EquipLearnActivity.class, b);
		idle(1);
		return c;
	}

	private static boolean shown(EquipLearnActivity a, int id) {
		// isShown is false if the view or any ancestor is hidden, which is how the step layouts
		// are told apart.
		return a.findViewById(id).isShown();
	}

	private static void click(EquipLearnActivity a, int id) {
		View v = a.findViewById(id);
		// Tapping a hidden step button fails the test instead of silently clicking an invisible
		// view.
		assertTrue(v.isShown());
		v.performClick();
		idle(1);
	}

	@Test
	public void infraredKeyIsTriedTunedAndSaved() {
		Key key = newKey("TV", Key.KEY_ID_TV_MUTE, "Mute");
		EquipLearnActivity a = learn("TV", key, Key.LEARN_TYPE_INFR).get();
		assertEquals("Learn key “Mute”", a.text_title.getText().toString());
		assertEquals("1. Get ready", text(a, R.id.txt_keylearn_title1));
		// Before Start, only step 1 is shown.
		assertFalse(shown(a, R.id.RelativeLayout_learn_title_step2));

		click(a, R.id.btn_keylearn_start);
		assertTrue(shown(a, R.id.RelativeLayout_learn_title_step2));
		assertTrue(shown(a, R.id.img_learn1_ok));
		assertEquals("2. Learn the signal", text(a, R.id.txt_keylearn_title2));
		click(a, R.id.btn_keylearn_try);
		assertEquals("Signal sent", toast());
		click(a, R.id.btn_keylearn_tunup);
		assertEquals("Fine tuning done", toast());
		click(a, R.id.btn_keylearn_tundown);
		assertEquals("Fine tuning done", toast());
		// Down stops at the minimum (-5), so the way back up stays in range
		for (int i = 0; i < 7; i++)
			click(a, R.id.btn_keylearn_tundown);
		// One Up after the run of Downs must still report tuning done.
		click(a, R.id.btn_keylearn_tunup);
		assertEquals("Fine tuning done", toast());
		// The pulse button names the width it sets
		assertEquals("Narrow pulse", ((TextView) a.findViewById(R.id.btn_keylearn_pluse)).getText().toString());
		click(a, R.id.btn_keylearn_pluse);
		assertEquals("Pulse width set", toast());
		assertEquals("Wide pulse", ((TextView) a.findViewById(R.id.btn_keylearn_pluse)).getText().toString());
		// Try, tuning and pulse do not mark the key learned; only Save does.
		assertFalse(key.had_learned);

		click(a, R.id.btn_keylearn_save);
		assertEquals("Key saved", toast());
		assertTrue(a.isFinishing());
		assertTrue(key.had_learned);
		// Save marks both the key and its equipment learned.
		assertTrue(eq(dev, "TV").has_learned);
	}

	@Test
	public void rfHostKeyGoesThroughThreeSteps() {
		Key key = newKey("Curtain", 4, "Half");
		EquipLearnActivity a = learn("Curtain", key, Key.LEARN_TYPE_RF_HOST).get();
		click(a, R.id.btn_keylearn_start);
		// The host catches the signal at once: step 3 with Save
		assertTrue(shown(a, R.id.RelativeLayout_learn_title_step3));
		assertTrue(shown(a, R.id.img_learn2_ok));
		assertEquals("3. Save", text(a, R.id.txt_keylearn_title3));
		assertEquals("If the equipment reacted, press Save.", text(a, R.id.text_keylearn_desp1));
		// Even at step 3, the key stays unlearned until Save.
		assertFalse(key.had_learned);
		click(a, R.id.btn_keylearn_save);
		assertEquals("Key saved", toast());
		assertTrue(a.isFinishing());
		assertTrue(key.had_learned);
	}

	@Test
	public void rfGeneralAirConditionerKeyGoesOnToTheAirEditor() {
		Key key = newKey("Air conditioner", 2, "M2T28");
		EquipLearnActivity a = learn("Air conditioner", key, Key.LEARN_TYPE_RF_GEN).get();
		assertEquals("1. Get ready", text(a, R.id.txt_keylearn_title1));
		click(a, R.id.btn_keylearn_start);
		assertEquals("2. Learn the code", text(a, R.id.txt_keylearn_title2));
		click(a, R.id.btn_keylearn_save);
		assertEquals("Key saved", toast());
		// In RF general mode, Save starts the air editor instead of only finishing.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(EquipControlAirNewEditInfoActivity.class.getName(), it.getComponent().getClassName());
		// A default of 0 would mean the extra is missing; the editor gets the learned key's id and
		// the equipment's handle.
		assertEquals(2, it.getIntExtra("key_id", 0));
		assertEquals(eq(dev, "Air conditioner").handle, it.getIntExtra("eq_handle", 0));
		assertTrue(key.had_learned);
	}

	@Test
	public void alarmIsLearnedWithoutSaving() {
		EquipmentAddInfo add = new EquipmentAddInfo();
		add.name = "Hall motion";
		// The equipment is added with dev_type 2 and looked up by name after an idle, since the
		// add arrives asynchronously.
		add.dev_type = 2;
		CLib.ClEqAdd(dev.handle, add);
		idle(1);
		Equipment alarm = eq(dev, "Hall motion");
		assertFalse(alarm.alarm_info.isLearned);
		// As SecurityControlActivity passes it
		Key key = new Key();
		// This key is built by hand and never added through EqAddKey; the screen gets only its id
		// and name.
		key.key_id = Key.KEY_ID_ALARM;
		key.name = alarm.name;
		EquipLearnActivity a = learn("Hall motion", key, Key.LEARN_TYPE_ALARM).get();
		// In alarm mode, Start alone learns and finishes; there is no Save step.
		click(a, R.id.btn_keylearn_start);
		assertEquals("Alarm learned", toast());
		assertTrue(a.isFinishing());
		assertTrue(eq(dev, "Hall motion").alarm_info.isLearned);
	}

	@Test
	public void leavingBeforeSavingKeepsTheKeyUnlearned() {
		Key key = newKey("TV", Key.KEY_ID_TV_MUTE, "Mute");
		ActivityController<EquipLearnActivity> c = learn("TV", key, Key.LEARN_TYPE_INFR);
		click(c.get(), R.id.btn_keylearn_start);
		// The screen leaves mid-learn, and the idle lets anything posted on the way out run.
		c.pause().stop();
		idle(1);
		assertFalse(key.had_learned);
		// After leaving, saving the code directly through CLib returns RS_ERROR.
		assertEquals(CLib.RS_ERROR, CLib.ClKeyLearnSaveCode(dev.handle));

		// A key the equipment does not have is refused at Start
		Key none = new Key();
		// Id 99 was never added to the TV.
		none.key_id = 99;
		none.name = "None";
		EquipLearnActivity a = learn("TV", none, Key.LEARN_TYPE_INFR).get();
		click(a, R.id.btn_keylearn_start);
		assertEquals(a.getString(R.string.rs_err_not_found), toast());
		// A refused Start leaves step 2 hidden.
		assertFalse(shown(a, R.id.RelativeLayout_learn_title_step2));
	}
}
