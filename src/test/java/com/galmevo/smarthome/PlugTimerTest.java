/*
 * Works the plug's timer list and its add and edit screen. Setup opens the plug page, follows its
 * timer button and keeps a controller for the list, so each editor opens in front of it and the
 * list is restarted after saving. Each step checks both the text shown and the timers that
 * CLib.ClPlugGetInfo returns for the slave. The tests cover the time and duration wheels, the
 * repeat-days dialog and its week bit mask, switching off, deleting, and a cancelled day choice.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.layout;
import static com.galmevo.smarthome.Host.ok;
import static com.galmevo.smarthome.Host.openPlug;
import static com.galmevo.smarthome.Host.openStarted;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The timers of the plug, opened from its page. */
@RunWith(RobolectricTestRunner.class)
public class PlugTimerTest {
	/**
	 * Slave handle taken from the intent the plug page starts; held uses it to read the stored
	 * timers.
	 */
	private int slave;
	/**
	 * Kept so editor can open a started screen in front of the list and save can bring the list
	 * back afterwards.
	 */
	private ActivityController<PlugTimerListActivity> controller;
	private PlugTimerListActivity timers;

	@Before
	public void open() throws Exception {
		start();
		PlugInforActivity page = openPlug();
		page.findViewById(R.id.btn_plug_timer).performClick();
		Intent it = shadowOf(page).getNextStartedActivity();
		slave = it.getIntExtra("handle", 0);
		// The list is built from the intent the page started, so it has the same handle; one idle
		// second runs before any test.
		controller = Robolectric.buildActivity(PlugTimerListActivity.class, it).setup();
		timers = controller.get();
		idle(1);
	}

	private ListView rows() {
		// ListView children exist only after layout, so the list is laid out at 480 by 800 before
		// getChildAt is used; rows outside that height would not be children.
		return layout((ListView) timers.findViewById(R.id.lv_timer_list), 480, 800);
	}

	private String rowText(int row, int id) {
		return text(rows().getChildAt(row), id);
	}

	private PlugTimer[] held() {
		// Reads the stored timers from the device library, apart from what the list shows.
		return CLib.ClPlugGetInfo(slave, 0).timer;
	}

	/** Opens the add/edit screen that the list started, in front of the list. */
	private PlugAddTimerActivity editor() {
		return openStarted(controller, PlugAddTimerActivity.class);
	}

	/** The editor has saved and finished: the list is in front again. */
	private void save(PlugAddTimerActivity editor) {
		editor.findViewById(R.id.btn_sceneedit_save).performClick();
		assertTrue(editor.isFinishing());
		// Restarting and resuming the list brings it back in front, and after a second it shows
		// the saved timer.
		controller.restart().resume();
		idle(1);
	}

	/** Ticks these rows (0 Monday .. 6 Sunday) in the repeat dialog and confirms. */
	private static void days(PlugAddTimerActivity editor, int... rows) {
		editor.findViewById(R.id.text_timer_desp4).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Each item click toggles that row's tick; the row is passed as both position and id.
		for (int row : rows)
			days.getListView().performItemClick(null, row, row);
		// Row r sets bit (r + 1) % 7: Monday, row 0, is bit 1, and Sunday, row 6, is bit 0.
		ok(days);
	}

	private static String week(PlugAddTimerActivity editor) {
		return text(editor, R.id.text_timer_desp4);
	}

	@Test
	public void addEditSwitchAndDeleteATimer() {
		// With no timers the summary shows the closed text.
		assertEquals(text(R.string.plug_timer_closed), text(timers, R.id.tv_next_timer_infor));
		timers.findViewById(R.id.Button_custom_title_btn1).performClick();
		PlugAddTimerActivity add = editor();
		// the default name, its space turned into a dash
		assertEquals(text(R.string.timer_name).trim() + "-0", text(add, R.id.text_timer_desp1));
		add.findViewById(R.id.text_timer_desp2).performClick();
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(7);
		((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(5);
		ok(wheels);
		// Wheel items 7 and 5 give 07:05 in the editor, while the list row shows 7:05.
		assertEquals("07:05", text(add, R.id.text_timer_desp2));
		// Monday and Wednesday, rows 0 and 2, give bits 1 and 3: 0x02 + 0x08 = 0x0a.
		days(add, 0, 2);
		save(add);

		assertEquals(1, rows().getAdapter().getCount());
		assertEquals("Timer-0", rowText(0, R.id.text_main_title));
		assertTrue(rowText(0, R.id.text_sub_title).startsWith("7:05" + text(R.string.plug_begin)));
		assertEquals(text(R.string.timer_week_mon) + text(R.string.timer_week_wed), rowText(0, R.id.text_sub_title2));
		assertEquals("Timer-0", text(timers, R.id.tv_next_timer_name));
		PlugTimer timer = held()[0];
		assertEquals(7, timer.hour);
		assertEquals(5, timer.minute);
		// No duration was chosen, so the stored length is the default 30 minutes, shown as 00:30
		// when editing.
		assertEquals(30, timer.last);
		assertEquals(0x0a, timer.week);

		// Edit: unchanged is refused; a new duration keeps the id and the days
		rows().getChildAt(0).performClick();
		PlugAddTimerActivity edit = editor();
		assertEquals("00:30", text(edit, R.id.text_timer_desp3));
		// Saving with nothing changed shows the same-timer toast and keeps the editor open.
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertEquals(text(R.string.info_008_same_timer), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// Duration wheels at 1 hour and 30 minutes store 90 minutes; the edit keeps the timer's id
		// and its day mask.
		edit.findViewById(R.id.text_timer_desp3).performClick();
		wheels = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(1);
		((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(30);
		ok(wheels);
		save(edit);
		assertEquals(1, held().length);
		assertEquals(timer.id, held()[0].id);
		assertEquals(90, held()[0].last);
		assertEquals(0x0a, held()[0].week);

		// Switch it off from its row
		((CheckBox) rows().getChildAt(0).findViewById(R.id.check_box)).performClick();
		// The switch is saved at once with a success toast; after a second the stored timer is
		// disabled and the summary falls back to the closed text.
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertFalse(held()[0].enable);
		assertFalse(((CheckBox) rows().getChildAt(0).findViewById(R.id.check_box)).isChecked());
		assertEquals(text(R.string.plug_timer_closed), text(timers, R.id.tv_next_timer_infor));

		// Delete it from the long-press menu
		rows().getChildAt(0).performLongClick();
		// The long-press menu must offer delete; after the success toast and a second, both the
		// list and the stored timers are empty.
		assertTrue(click(dialog(), text(R.string.plug_time_del)));
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals(0, rows().getAdapter().getCount());
		assertEquals(0, held().length);
	}

	/** Bit 0 is Sunday .. bit 6 Saturday; every day, workdays and weekends have their own words. */
	@Test
	public void weekMaskFollowsTheChosenDays() {
		// Each round adds one timer, so the timer added in round i is row i and held()[i].
		// Example: rows {5, 6} are Saturday and Sunday, bits 6 and 0, giving 0x40 + 0x01 = 0x41.
		int[][] choices = { { 0, 1, 2, 3, 4 }, { 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 }, { 0, 6 }, {} };
		String[] words = { text(R.string.timer_week_workday), text(R.string.timer_week_weekend),
				text(R.string.timer_week_every_day), text(R.string.timer_week_mon) + text(R.string.timer_week_sun),
				text(R.string.timer_week_no_day) };
		int[] masks = { 0x3e, 0x41, 0x7f, 0x03, 0 };
		for (int i = 0; i < choices.length; i++) {
			timers.findViewById(R.id.Button_custom_title_btn1).performClick();
			PlugAddTimerActivity add = editor();
			days(add, choices[i]);
			// Right after ticking, the editor shows the trimmed word, while the list and a
			// reopened editor show the word untrimmed.
			assertEquals(words[i].trim(), week(add));
			save(add);
			assertEquals(masks[i], held()[i].week);
			// the list words the mask as the editor did, and editing reads the words back
			assertEquals(words[i], rowText(i, R.id.text_sub_title2));
			rows().getChildAt(i).performClick();
			PlugAddTimerActivity edit = editor();
			assertEquals(words[i], week(edit));
			// A new name counts as a change, so the save is accepted and the mask stays as it was.
			edit.findViewById(R.id.text_timer_desp1).performClick();
			AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
			((TextView) name.findViewById(R.id.edt_device_nickname)).setText("Edited" + i);
			ok(name);
			save(edit);
			assertEquals("Edited" + i, held()[i].name);
			assertEquals(masks[i], held()[i].week);
		}
	}

	/** A day ticked then cancelled is not saved, and the confirmed days outlive leaving the editor. */
	@Test
	public void cancelledDayDroppedAndEditsKeptAcrossRestart() {
		timers.findViewById(R.id.Button_custom_title_btn1).performClick();
		Intent it = shadowOf(timers).getNextStartedActivity();
		// The editor is built here without editor, so the list is paused and stopped as if the
		// editor had come in front.
		controller.pause().stop();
		ActivityController<PlugAddTimerActivity> add = Robolectric.buildActivity(PlugAddTimerActivity.class, it).setup();
		add.get().findViewById(R.id.text_timer_desp4).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Wednesday, row 2, is ticked and the dialog cancelled; only Monday is confirmed after
		// that.
		days.getListView().performItemClick(null, 2, 2);
		days.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0.1);
		days(add.get(), 0);
		// The editor is stopped and restarted before saving; the saved mask is 0x02, Monday alone,
		// without Wednesday's 0x08.
		add.pause().stop().restart().start().resume();
		save(add.get());
		assertEquals(0x02, held()[0].week);
	}
}
