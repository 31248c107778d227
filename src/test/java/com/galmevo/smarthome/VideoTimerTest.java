/*
 * Drives the camera's recording-timer screens with Robolectric. Each test first logs in and finds
 * the camera row in CameraListActivity. It long-presses that row, picks the timer entry from the
 * menu dialog and builds the VideoTimerListActivity that the menu started. The list's controller
 * is shared so that editor() can open VideoAddTimerActivity in front of it, and back() can restart
 * and resume the list once the editor finishes. After each user step the tests check the list rows
 * and also the timer data that CLib returns for the camera's handle.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.camera;
import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.layout;
import static com.galmevo.smarthome.Host.ok;
import static com.galmevo.smarthome.Host.openStarted;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.VrtItem;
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

/** The recording timers of the gateway's camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoTimerTest {
	/**
	 * Camera object for the logged-in handle; CLib timer reads and adds go through its handle.
	 */
	private Obj camera;
	/**
	 * Kept so that editor() can open what the list started and back() can replay the list's return
	 * to the front.
	 */
	private ActivityController<VideoTimerListActivity> controller;
	private VideoTimerListActivity timers;

	@Before
	public void open() throws Exception {
		int handle = startAndLogin().handle;
		camera = camera(handle);
		// Opened from the camera's menu in the camera list
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CameraListActivity.class);
		it.putExtra("handle", handle);
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, it).setup().get();
		// Lets pending library answers through, so the camera list is filled before its rows are
		// searched.
		idle(1);
		View row = null;
		android.widget.ExpandableListView ex = (android.widget.ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list);
		// Keeps the last visible child that holds the default row view; if none holds it, row
		// stays null and the long click below throws.
		for (int i = 0; i < ex.getChildCount(); i++) {
			if (ex.getChildAt(i).findViewById(R.id.rel_list_defualt) != null)
				row = ex.getChildAt(i).findViewById(R.id.rel_list_defualt);
		}
		row.performLongClick();
		// click returns false when the dialog has no item with that text, so a missing menu entry
		// fails here rather than at the intent check.
		assertTrue(click(dialog(), text(R.string.more_timer_manage)));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(VideoTimerListActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(VideoTimerListActivity.class, next).setup();
		timers = controller.get();
	}

	private ListView rows() {
		// Lays the list out at 480 by 800 so its row views exist; getChildAt only sees rows that
		// have been laid out, so every row read goes through here.
		return layout((ListView) timers.findViewById(R.id.lv_timer_list), 480, 800);
	}

	private String rowText(int row, int id) {
		return text(rows().getChildAt(row), id);
	}

	/** Opens the add/edit screen that the list started, in front of the list. */
	private VideoAddTimerActivity editor() {
		return openStarted(controller, VideoAddTimerActivity.class);
	}

	/** The editor has finished: the list is in front again. */
	private void back(VideoAddTimerActivity editor) {
		assertTrue(editor.isFinishing());
		// restart then resume replays the list's return to the front, so whatever it loads on
		// coming back is in the rows read afterwards.
		controller.restart().resume();
	}

	@Test
	public void addTimerWithWheelsThenEditIt() {
		// With no timers yet, opening the list shows the empty-list toast.
		assertEquals(text(R.string.timer_null), ShadowToast.getTextOfLatestToast());
		timers.findViewById(R.id.Button_custom_title_btn1).performClick();
		VideoAddTimerActivity add = editor();

		add.findViewById(R.id.text_timer_desp2).performClick();
		// The start-time dialog holds hour and minute wheels; positions 7 and 5 appear on the
		// editor as 07:05, zero-padded.
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(7);
		((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(5);
		ok(wheels);
		assertEquals("07:05", ((TextView) add.findViewById(R.id.text_timer_desp2)).getText().toString());

		// The duration wheels: hour 1 and minute 30 are read back below as last = 90, that is 1 ×
		// 60 + 30 minutes.
		add.findViewById(R.id.text_timer_desp3).performClick();
		wheels = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(1);
		((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(30);
		ok(wheels);

		add.findViewById(R.id.text_timer_desp4).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Ticks the first and third entries of the day list, passing each position again as its
		// id.
		days.getListView().performItemClick(null, 0, 0);
		days.getListView().performItemClick(null, 2, 2);
		ok(days);

		add.findViewById(R.id.btn_sceneedit_save).performClick();
		back(add);
		idle(1);
		assertEquals(1, rows().getAdapter().getCount());
		// The row shows the start as 7:05, without the leading zero the editor showed.
		assertTrue(rowText(0, R.id.text_sub_title).startsWith("7:05"));
		assertEquals(text(R.string.timer_week_mon) + text(R.string.timer_week_wed), rowText(0, R.id.text_sub_title2));
		VrtItem timer = CLib.ClVideoGetInfo(camera.handle, 0).timer[0];
		assertEquals(90, timer.last);
		// 0x0a has bits 1 and 3 set, one bit for each of the two days ticked, matching the Monday
		// and Wednesday row text.
		assertEquals(0x0a, timer.week);

		// Edit: unchanged is refused, a new name is sent
		rows().getChildAt(0).performClick();
		VideoAddTimerActivity edit = editor();
		// Saving with nothing changed gives the same-timer toast, and the editor stays open.
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertEquals(text(R.string.info_008_same_timer), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// A new name through the nickname dialog is enough for the save to pass. The list still
		// holds one timer starting at 7:05, so the edit replaced the timer rather than adding one.
		edit.findViewById(R.id.text_timer_desp1).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.edt_device_nickname)).setText("Night");
		ok(name);
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		back(edit);
		idle(1);
		assertEquals(1, rows().getAdapter().getCount());
		assertEquals("Night", rowText(0, R.id.text_main_title));
		assertTrue(rowText(0, R.id.text_sub_title).startsWith("7:05"));
	}

	@Test
	public void switchRecordingTurnTimerOffAndDeleteIt() {
		// A timer that the camera already holds
		VrtItem item = new VrtItem();
		item.name = "Morning";
		item.hour = 6;
		item.last = 60;
		item.week = 0x7f;
		item.enable = true;
		// Added directly through CLib at index 0; idle then lets the list hear of it and draw the
		// row.
		assertEquals(CLib.RS_OK, CLib.ClVideoRecTimerAdd(camera.handle, item, 0));
		idle(1);
		assertEquals("Morning", rowText(0, R.id.text_main_title));

		CheckBox recording = (CheckBox) timers.findViewById(R.id.check_box);
		// The recording switch starts off. Each tap on rec_status flips it once the library
		// answers, and the tip title follows the new state.
		assertFalse(recording.isChecked());
		timers.findViewById(R.id.rec_status).performClick();
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertTrue(recording.isChecked());
		assertEquals(text(R.string.timer_status_open), ((TextView) timers.findViewById(R.id.timer_tip_title)).getText().toString());
		timers.findViewById(R.id.rec_status).performClick();
		idle(1);
		assertFalse(recording.isChecked());
		assertEquals(text(R.string.timer_status_close), ((TextView) timers.findViewById(R.id.timer_tip_title)).getText().toString());

		CheckBox enable = (CheckBox) rows().getChildAt(0).findViewById(R.id.check_box);
		// The row's own check box turns off only that timer. The library's copy is read back to
		// confirm the change was sent, and the redrawn row is unchecked.
		enable.performClick();
		idle(1);
		assertFalse(CLib.ClVideoGetInfo(camera.handle, 0).timer[0].enable);
		assertFalse(((CheckBox) rows().getChildAt(0).findViewById(R.id.check_box)).isChecked());

		rows().getChildAt(0).performLongClick();
		// Deleting from the long-press menu empties the list, which brings the empty-list toast
		// back.
		assertTrue(click(dialog(), text(R.string.plug_time_del)));
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals(0, rows().getAdapter().getCount());
		assertEquals(text(R.string.timer_null), ShadowToast.getTextOfLatestToast());
	}

	/** Cancelling the date picker leaves the new timer a repeating one. */
	@Test
	public void cancelledDateKeepsTheTimerRepeating() {
		timers.findViewById(R.id.Button_custom_title_btn1).performClick();
		VideoAddTimerActivity add = editor();
		add.findViewById(R.id.text_timer_desp4).performClick();
		// The day dialog's neutral button opens the date picker; each short idle lets a dialog
		// open before getLatestAlertDialog fetches it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(0.1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0.1);
		add.findViewById(R.id.btn_sceneedit_save).performClick();
		back(add);
		// is_once stays false, so the cancelled date did not make the timer a one-off.
		assertFalse(CLib.ClVideoGetInfo(camera.handle, 0).timer[0].is_once);
	}
}
