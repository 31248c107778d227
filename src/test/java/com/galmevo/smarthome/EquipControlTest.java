/*
 * Contains one short test per equipment control screen. Each test opens a screen through open(dev,
 * equipment), taps or long-presses a key, picks menu entries with choose and lets posted work run
 * with idle. It then checks the learning intent's extras (key_id, learn_mode and handles), the key
 * data held by CLib, the events recorded by recordEvents or the screen's views. The cell helper
 * lays out a key grid and finds a cell by its text; several tests call it only to assert that a
 * key is shown.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.choose;
import static com.galmevo.smarthome.Host.enterName;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.find;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.key;
import static com.galmevo.smarthome.Host.layout;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.recordEvents;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.animation.AnimationSet;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The equipment control screens, one short test each, on the gateway 200000000001. */
@RunWith(RobolectricTestRunner.class)
public class EquipControlTest {
	/**
	 * Gateway from startAndLogin, shared by every test in this class.
	 */
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** The cell of a screen's key grid that shows text. */
	static View cell(Activity screen, int grid, String text) {
		// The grid is laid out at 1080x1920 so that it creates its cells; this is repeated on
		// every call, so each call sees the grid's current content.
		GridView view = layout((GridView) screen.findViewById(grid), 1080, 1920);
		for (int i = 0; i < view.getChildCount(); i++) {
			// Only the first TextView in a cell is compared, and cells without one are skipped.
			TextView label = find(view.getChildAt(i), TextView.class);
			if (label != null && label.getText().toString().equals(text))
				return view.getChildAt(i);
		}
		// Fails the test when no cell has this text, so a call whose result is ignored works as an
		// assertion that the key is shown.
		throw new AssertionError("no key " + text);
	}

	@Test
	public void airConditionerRelearnsFromItsMenu() {
		Equipment ac = eq(dev, "Air conditioner");
		EquipControlAirConditionerActivity screen = open(dev, ac);
		// A long press opens the key menu; choosing learn opens learning directly for key 34 with
		// learn_mode 1 and no method choice.
		screen.findViewById(R.id.rel_power).performLongClick();
		choose(text(R.string.eq_key_action_learn));
		idle(0.1);
		Intent learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(34, learn.getIntExtra("key_id", 0));
		assertEquals(ac.handle, learn.getIntExtra("eq_handle", 0));
		assertEquals(dev.handle, learn.getIntExtra("handle", 0));
		assertEquals(1, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void airConditionerKeySavesModeAndTemperatureAsItsName() {
		Equipment ac = eq(dev, "Air conditioner");
		// As the learning screen opens it after key 1 was saved
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EquipControlAirNewEditInfoActivity.class);
		intent.putExtra("key_id", 1);
		intent.putExtra("eq_handle", ac.handle);
		intent.putExtra("handle", dev.handle);
		intent.putExtra("air_mode", 1);
		intent.putExtra("air_temper", 24);
		EquipControlAirNewEditInfoActivity screen = Robolectric.buildActivity(EquipControlAirNewEditInfoActivity.class, intent).setup().get();
		cell(screen, R.id.GridView_mode_show, text(R.string.eq_air_btn_hot)).performClick();
		// Looks up the hot cell again after the click, with a fresh layout, to assert that it is
		// still shown.
		cell(screen, R.id.GridView_mode_show, text(R.string.eq_air_btn_hot));
		assertEquals(text(R.string.eq_air_btn_hot), ((TextView) screen.findViewById(R.id.txt_desp_mod)).getText().toString());
		((WheelView) screen.findViewById(R.id.wheel_temper)).setCurrentItem(26 - 16);
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		assertTrue(screen.isFinishing());
		idle(0.5);
		// The saved name combines the hot mode and the temperature 26, replacing the mode 1 and
		// temperature 24 passed in.
		assertEquals("M2T26", key(ac, 1).name);
	}

	@Test
	public void curtainLearnsOnTheEquipmentWhenChosen() {
		Equipment curtain = eq(dev, "Curtain");
		EquipControlCurtainActivity screen = open(dev, curtain);
		screen.findViewById(R.id.RelativeLayout_curtain_stop).performLongClick();
		choose(text(R.string.eq_key_action_learn));
		idle(0.1);
		// After learn is chosen, a second menu asks for the method; choosing learning on the
		// equipment gives learn_mode 3 for key 3.
		choose(text(R.string.eq_learn_method_eq));
		idle(0.1);
		Intent learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(3, learn.getIntExtra("key_id", 0));
		assertEquals(3, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void rfCurtainPanelsFollowTheCurtain() {
		Equipment curtain = eq(dev, "Window curtain");
		EquipControlCurtainRFActivity screen = open(dev, curtain);
		screen.findViewById(R.id.RelativeLayout_curtain_open).performClick();
		idle(0.5);
		// Opening fully takes the curtain's 20 seconds
		AnimationSet slide = (AnimationSet) screen.findViewById(R.id.imageView_curtain_left).getAnimation();
		// Read from the left panel's first animation, right after the open tap.
		assertEquals(20000, slide.getAnimations().get(0).getDuration());
		idle(6);
		// After 6 more seconds the equipment's group_state reads 100, and the latest toast is not
		// the RF return message.
		assertEquals(100, ((Equipment) CLib.ObjLookupByHandle(curtain.handle)).group_state);
		assertFalse(text(R.string.eq_curtain_rf_return).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void irCustomAddsANamedKey() {
		Equipment fan = eq(dev, "Fan");
		EquipControlIRCustomActivity screen = open(dev, fan);
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		enterName("Timer");
		idle(0.5);
		// The new key gets id 3, keeps the typed name and is not learned.
		Key timer = key(fan, 3);
		assertEquals("Timer", timer.name);
		assertFalse(timer.had_learned);
		cell(screen, R.id.GridView, "Timer");
		// Adding a key starts no activity such as learning.
		assertNull(next(screen));
	}

	/** After a key other than the last is deleted, a new key still gets its own id and name. */
	@Test
	public void irCustomAddsAKeyAfterDeletingAnEarlierOne() {
		Equipment fan = eq(dev, "Fan");
		EquipControlIRCustomActivity screen = open(dev, fan);
		// Deletes the fan's Power key, which is not its last key.
		cell(screen, R.id.GridView, "Power").performLongClick();
		choose(text(R.string.eq_key_action_del));
		idle(0.5);
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		enterName("Timer");
		idle(0.5);
		cell(screen, R.id.GridView, "Timer");
		// Key 2 still has its own name, so the new Timer key did not reuse its id.
		assertEquals("Swing", key(fan, 2).name);
	}

	@Test
	public void lightRenamesALearnedKey() {
		Equipment light = eq(dev, "Ceiling light");
		EquipControlLightActivity screen = open(dev, light);
		// Checks that the second way's switch cell, labelled "2" plus the switch string, is shown
		// before the rename.
		cell(screen, R.id.GridView_controllight_ways, "2" + text(R.string.eq_light_key_switch));
		cell(screen, R.id.GridView_controllight_ways, "Light").performLongClick();
		choose(text(R.string.eq_key_action_rename));
		idle(0.1);
		enterName("Lamp");
		idle(0.5);
		// The rename is stored on key 1 and the grid then shows the new name.
		assertEquals("Lamp", key(light, 1).name);
		cell(screen, R.id.GridView_controllight_ways, "Lamp");
	}

	@Test
	public void plugAddsAMissingWayThenLearnsItOnTheHost() {
		Equipment plug = eq(dev, "Wall socket");
		EquipControlPlugActivity screen = open(dev, plug);
		// Tapping the missing second way adds key 2 after the idle and then asks for the learning
		// method.
		cell(screen, R.id.GridView_controllight_ways, "2" + text(R.string.eq_plug_key_switch)).performClick();
		idle(0.5);
		assertNotNull(key(plug, 2));
		// Learning on the host gives learn_mode 2.
		choose(text(R.string.eq_learn_method_host));
		idle(0.1);
		Intent learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(2, learn.getIntExtra("key_id", 0));
		assertEquals(2, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void soundLightAlarmSendsALearnedKey() {
		EquipControlSLAlarmActivity screen = open(dev, eq(dev, "Siren"));
		List<Integer> events = recordEvents();
		cell(screen, R.id.GridView, "Alarm").performClick();
		idle(0.5);
		assertTrue(events.contains(626));
		assertNull(next(screen));
	}

	@Test
	public void setTopBoxAddsAKeyFromItsMenuAndLearnsIt() {
		Equipment stb = eq(dev, "Set-top box");
		EquipControlSTBActivity screen = open(dev, stb);
		screen.findViewById(R.id.button_ok).performLongClick();
		choose(text(R.string.eq_key_action_learn));
		idle(0.1);
		// Two idles let the key be added and then the learning intent be started.
		idle(0.5);
		Intent learn = next(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		// Key 41 is named with the common OK string and learned with mode 1.
		assertEquals(41, learn.getIntExtra("key_id", 0));
		assertEquals(text(R.string.common_ok), learn.getStringExtra("key_name"));
		assertEquals(1, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void sceneControllerSendsALearnedKey() {
		EquipControlSceneControllerActivity screen = open(dev, eq(dev, "Scene panel"));
		List<Integer> events = recordEvents();
		cell(screen, R.id.GridView, "Go home").performClick();
		idle(0.5);
		assertTrue(events.contains(626));
		assertNull(next(screen));
	}

	@Test
	public void tvShowsLearnedKeysAndSendsThem() {
		EquipControlTVActivity screen = open(dev, eq(dev, "TV"));
		assertEquals(R.drawable.broad_btn_power_learned_selector,
				shadowOf(screen.findViewById(R.id.button_power).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.broad_btn_mute_selector,
				shadowOf(screen.findViewById(R.id.button_mute).getBackground()).getCreatedFromResId());
		List<Integer> events = recordEvents();
		screen.findViewById(R.id.button_power).performClick();
		idle(0.5);
		// A tap on the learned power key gives exactly the single event 626.
		assertEquals(java.util.Arrays.asList(626), events);
	}

	@Test
	public void wifiCustomDeletesAKey() {
		Equipment heater = eq(dev, "Water heater");
		EquipControlWiFiCustomActivity screen = open(dev, heater);
		cell(screen, R.id.GridView, "Heat").performLongClick();
		choose(text(R.string.eq_key_action_del));
		idle(0.1);
		idle(0.5);
		// Key 1 is gone from the equipment and the grid's adapter is empty.
		assertNull(key(heater, 1));
		assertEquals(0, ((GridView) screen.findViewById(R.id.GridView)).getAdapter().getCount());
	}

	@Test
	public void cameraKeyGridSendsALearnedKey() {
		Slave camera = null;
		for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
			if (((Slave) dev.objs[i]).name.equals("Hall camera"))
				camera = (Slave) dev.objs[i];
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra("handle", camera.handle);
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// Opens the camera's equipment-control panel, whose list is then laid out so that its rows
		// exist.
		screen.findViewById(R.id.LinearLayout_page_video_eqcontrol).performClick();
		ListView rows = layout((ListView) screen.findViewById(R.id.list_eq_control), 1080, 1920);
		List<Integer> events = recordEvents();
		View row = rows.getChildAt(0);
		assertEquals("TV", ((TextView) row.findViewById(R.id.txt_eq_name)).getText().toString());
		GridView grid = (GridView) row.findViewById(R.id.gridview);
		// Clicks the first key cell of the first row's grid; that row belongs to the TV.
		grid.getChildAt(0).findViewById(R.id.lin_grid_item).performClick();
		idle(0.5);
		assertTrue(events.contains(626));
	}
}
