/*
 * Tests the scene timer screens in Robolectric, reaching the timer list as a person would, through
 * the first scene's edit screen, and checks results against that scene read back through CLib.
 * deviceTimer creates timers the device already has, straight through CLib. Timers made in the
 * screens are set with the hour and minute wheels and with tickDays, which toggles weekday rows in
 * a dialog. Week masks use bit 0 for Sunday, bit 1 for Monday and so on up to bit 6 for Saturday,
 * as the list's wording of 0x05 as "Tue Sun " and 0x0a as "Mon Wed " shows.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.choose;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.ok;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.rows;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Scene;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Scene timers: the list with its weekday wording, adding, editing, switching and deleting. */
@RunWith(RobolectricTestRunner.class)
public class SceneTimerTest {
	private int handle;
	@Before
	public void login() throws Exception {
		handle = startAndLogin().handle;
	}

	/** The first scene, as the device has it now. */
	private Scene scene() {
		// Read anew on each call, so after a save it returns the stored timers.
		return CLib.SceneListLookup(handle)[0];
	}

	/** A timer that the device already has. */
	private void deviceTimer(String name, int hour, int minute, int week) {
		Timer timer = new Timer();
		timer.name = name;
		timer.hour = hour;
		timer.minute = minute;
		timer.week = week;
		timer.enable = true;
		// Every device timer starts enabled. One idle second passes after the add, before any
		// screen reads it.
		assertEquals(CLib.RS_OK, CLib.ClSceneTimerAdd(timer, scene().scene_handle));
		idle(1);
	}

	/** The scene's edit screen, as the scene list opens it. */
	private SceneEditActivity edit() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SceneEditActivity.class);
		it.putExtra("handle", handle);
		it.putExtra("scence_handle", scene().scene_handle);
		// scene_action 2 is the value the scene list sends when it opens an existing scene, as
		// SceneTest's refusals asserts.
		it.putExtra("scene_action", 2);
		it.putExtra("img_resv", scene().img_resv);
		return Robolectric.buildActivity(SceneEditActivity.class, it).setup().get();
	}

	/** The timer list, opened from the scene's edit screen as a person would. */
	private ActivityController<SceneTimerListActivity> timers() {
		SceneEditActivity edit = edit();
		// This title button, not a timer row, opens the timer list. The class assertion fails if
		// it starts any other screen.
		edit.findViewById(R.id.layout_title_btn_right_back).performClick();
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(SceneTimerListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SceneTimerListActivity.class, next).setup();
	}

	/** Ticks or unticks the days at these indexes (0 Monday .. 6 Sunday) and presses OK. */
	private static void tickDays(SceneAddTimerActivity add, int... days) {
		add.findViewById(R.id.text_timer_desp4).performClick();
		idle(1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Each row, as it is shown, takes its tick from the days already set
		List<View> rows = rows(list);
		for (int day : days)
			list.performItemClick(rows.get(day), day, day);
		ok(dialog);
		idle(1);
	}

	@Test
	public void addTimerShowsInList() {
		ActivityController<SceneTimerListActivity> controller = timers();
		SceneTimerListActivity list = controller.get();
		list.findViewById(R.id.Button_custom_title_btn1).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		controller.pause().stop();
		SceneAddTimerActivity add = Robolectric.buildActivity(SceneAddTimerActivity.class, it).setup().get();
		assertEquals(add.getString(R.string.timer_week_no_day), text(add, R.id.text_timer_desp4));

		add.findViewById(R.id.text_timer_desp2).performClick();
		AlertDialog wheels = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(7);
		((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(5);
		// Wheel indexes 7 and 5 read "07:05" on the add screen but "7:05" in the list, where the
		// hour is not padded.
		ok(wheels);
		idle(1);
		assertEquals("07:05", text(add, R.id.text_timer_desp2));
		tickDays(add, 0, 6);
		// Ticking Monday (0) and Sunday (6) reads "Mon Sun" here and "Mon Sun " in the list. It is
		// stored as 0x03: bit 0 for Sunday plus bit 1 for Monday.
		assertEquals("Mon Sun", text(add, R.id.text_timer_desp4));
		// The name field comes filled in. It is read now so the timer can be found by that name in
		// the list.
		String name = text(add, R.id.text_timer_desp1);

		add.findViewById(R.id.btn_sceneedit_save).performClick();
		assertTrue(add.isFinishing());
		controller.restart().start().resume();
		idle(1);
		ListView timers = (ListView) list.findViewById(R.id.lv_timer_list);
		assertEquals(Arrays.asList(name), rows(timers, R.id.text_main_title));
		assertEquals(Arrays.asList("7:05" + list.getString(R.string.plug_begin)), rows(timers, R.id.text_sub_title));
		assertEquals(Arrays.asList("Mon Sun "), rows(timers, R.id.text_sub_title2));
		assertEquals(0x03, scene().timer[0].week);
	}

	@Test
	public void listWordsWeekMasks() {
		// Masks with a fixed wording become words: none, all seven days, Monday to Friday, and
		// Saturday with Sunday. Any other mask lists its days, each followed by a space.
		deviceTimer("none", 1, 0, 0);
		deviceTimer("all", 2, 0, 0x7f);
		deviceTimer("work", 3, 0, 0x3e);
		deviceTimer("weekend", 4, 0, 0x41);
		deviceTimer("tuesun", 5, 0, 0x05);
		deviceTimer("monwed", 6, 0, 0x0a);
		ListView timers = (ListView) timers().get().findViewById(R.id.lv_timer_list);
		assertEquals(Arrays.asList("Never", "Every day", "Workdays", "Weekends", "Tue Sun ", "Mon Wed "),
				rows(timers, R.id.text_sub_title2));
	}

	@Test
	public void repeatDaysMakeWeekMask() {
		deviceTimer("wake", 7, 30, 0);
		ActivityController<SceneTimerListActivity> controller = timers();
		SceneTimerListActivity list = controller.get();
		ListView timers = (ListView) list.findViewById(R.id.lv_timer_list);

		// Saturday and Sunday read as the weekend
		row(timers, R.id.text_main_title, "wake").performClick();
		controller.pause().stop();
		SceneAddTimerActivity edit = Robolectric.buildActivity(SceneAddTimerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Starting from no days, ticking Saturday and Sunday gives 0x41 (bits 6 and 0). Both the
		// screen and the list word it as "Weekends".
		tickDays(edit, 5, 6);
		assertEquals("Weekends", text(edit, R.id.text_timer_desp4));
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		controller.restart().start().resume();
		idle(1);
		assertEquals(0x41, scene().timer[0].week);
		assertEquals(Arrays.asList("Weekends"), rows(timers, R.id.text_sub_title2));

		// Monday to Friday read as workdays
		row(timers, R.id.text_main_title, "wake").performClick();
		controller.pause().stop();
		edit = Robolectric.buildActivity(SceneAddTimerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Every row is toggled. Saturday and Sunday, ticked before, come off, and Monday to Friday
		// go on, giving 0x3e (bits 1 to 5).
		tickDays(edit, 0, 1, 2, 3, 4, 5, 6);
		assertEquals("Workdays", text(edit, R.id.text_timer_desp4));
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		controller.restart().start().resume();
		idle(1);
		assertEquals(0x3e, scene().timer[0].week);

		// Days picked one by one: Monday and Wednesday
		row(timers, R.id.text_main_title, "wake").performClick();
		controller.pause().stop();
		edit = Robolectric.buildActivity(SceneAddTimerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Toggling Tuesday, Thursday and Friday off from Monday to Friday leaves Monday and
		// Wednesday, 0x0a.
		tickDays(edit, 1, 3, 4);
		assertEquals("Mon Wed", text(edit, R.id.text_timer_desp4));
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertEquals(0x0a, scene().timer[0].week);
		// Changing the days leaves the hour, minute and enable flag as deviceTimer set them.
		assertEquals(7, scene().timer[0].hour);
		assertEquals(30, scene().timer[0].minute);
		assertTrue(scene().timer[0].enable);

		// Nothing changed: refused
		controller.restart().start().resume();
		idle(1);
		row(timers, R.id.text_main_title, "wake").performClick();
		edit = Robolectric.buildActivity(SceneAddTimerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// This time the list is not paused before the edit screen opens; only the refusal on save
		// is checked.
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertEquals(edit.getString(R.string.info_008_same_timer), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void switchOffAndDelete() {
		deviceTimer("wake", 7, 30, 0x3e);
		deviceTimer("sleep", 22, 0, 0x7f);
		// With two enabled timers, the edit screen's next-timer text begins with
		// sceneedit_next_time.
		assertTrue(((TextView) edit().findViewById(R.id.txt_next_timer)).getText().toString()
				.startsWith(text(R.string.sceneedit_next_time)));
		SceneTimerListActivity list = timers().get();
		ListView timers = (ListView) list.findViewById(R.id.lv_timer_list);
		CheckBox enable = (CheckBox) row(timers, R.id.text_main_title, "wake").findViewById(R.id.check_box);
		assertTrue(enable.isChecked());
		// Unticking shows the success toast at once, before any idle. After one idle second, both
		// the stored timer and the redrawn row are off.
		enable.performClick();
		assertEquals(list.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertFalse(scene().timer[0].enable);
		assertFalse(((CheckBox) row(timers, R.id.text_main_title, "wake").findViewById(R.id.check_box)).isChecked());

		row(timers, R.id.text_main_title, "wake").performLongClick();
		// Choosing the long-press menu's delete entry removes "wake", leaving only "sleep".
		choose(list.getString(R.string.plug_time_del));
		idle(1);
		assertEquals(Arrays.asList("sleep"), rows(timers, R.id.text_main_title));

		((CheckBox) row(timers, R.id.text_main_title, "sleep").findViewById(R.id.check_box)).performClick();
		idle(1);
		// Once the only remaining timer is switched off, the edit screen shows scenetimer_off in
		// place of a next time.
		assertEquals(list.getString(R.string.scenetimer_off), ((TextView) edit().findViewById(R.id.txt_next_timer)).getText().toString());
	}
}
