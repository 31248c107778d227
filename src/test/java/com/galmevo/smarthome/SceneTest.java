/*
 * Exercises the scene screens in Robolectric for a logged-in session, checking both what the
 * screens show and what the scenes read back through CLib.SceneListLookup hold. Helper methods act
 * as a person would: pick chooses equipment and keys in the event screen, editGoHome opens the
 * built-in "Go home" scene's editor from the list's long-press menu, and editEvent makes a full
 * round trip from the editor to the event screen and back. Where one screen opens another, the
 * opener is paused and stopped first and restarted afterwards, so each screen sees the lifecycle
 * it would on a device. Names the editor saves show their spaces as hyphens, as the assertions on
 * "Go-home", "Movie-night" and "Back-home" show.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.choose;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.extras;
import static com.galmevo.smarthome.Host.find;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.popup;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.rows;
import static com.galmevo.smarthome.Host.setup;
import static com.galmevo.smarthome.Host.startAndLogin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Scene;
import com.ixnezo.clib.SceneEven;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Scenes: the list, running, deleting, adding and editing a scene and its events. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	private int handle;

	@Before
	public void login() throws Exception {
		// A fresh login per test. Its handle is used both for CLib lookups and as the screens'
		// handle extra.
		handle = startAndLogin().handle;
	}

	private Scene scene(String name) {
		// Scenes are read anew on every call, so after a save the result shows what was stored,
		// not what a screen holds. Returns null when no scene has that name.
		for (Scene scene : CLib.SceneListLookup(handle)) {
			if (scene.scene_name.equals(name))
				return scene;
		}
		return null;
	}

	private ActivityController<SceneListActivity> list() {
		// The list gets only the handle extra, unlike alarmEntryOpensLogs, which also sets
		// ShowTitle.
		return setup(SceneListActivity.class, extras("handle", handle));
	}

	/** Picks equipment in the event screen's device list and taps its keys, as a person would. */
	static void pick(SceneEventActivity event, String equipment, String... keys) {
		event.findViewById(R.id.rel_spinner).performClick();
		ListView devs = (ListView) popup().getContentView();
		// Every row whose first text matches is clicked, not only the first, because the loop does
		// not stop on a match.
		for (int i = 0; i < devs.getAdapter().getCount(); i++) {
			View v = devs.getAdapter().getView(i, null, devs);
			if (equipment.equals(((TextView) v.findViewById(R.id.txt_list_defualt_desp1)).getText().toString()))
				v.performClick();
		}
		GridView grid = (GridView) event.findViewById(R.id.GridView_sceneevent_keyshow);
		for (String key : keys) {
			boolean found = false;
			// Keys are matched by their label in the grid. Each key is clicked once, at its first
			// match, and a label with no match fails with "no key" and the label.
			for (int i = 0; i < grid.getAdapter().getCount() && !found; i++) {
				View v = grid.getAdapter().getView(i, null, grid);
				if (key.equals(((TextView) v.findViewById(R.id.key_text)).getText().toString())) {
					v.performClick();
					found = true;
				}
			}
			assertTrue("no key " + key, found);
		}
	}

	/** Opens the editor of "Go home" from the list's long-press menu, the list going to the back. */
	private static ActivityController<SceneEditActivity> editGoHome(ActivityController<SceneListActivity> controller) {
		SceneListActivity list = controller.get();
		row((ListView) list.findViewById(R.id.list), R.id.txt_list_defualt_desp1, "Go home").performLongClick();
		choose(list.getString(R.string.scene_action_edit));
		Intent it = shadowOf(list).getNextStartedActivity();
		// The list goes to the back before the editor is built, so a later restart of this
		// controller brings it back as it would after the editor closes.
		controller.pause().stop();
		return Robolectric.buildActivity(SceneEditActivity.class, it).setup();
	}

	/**
	 * Taps the editor's event row (or its add button if row is null), the editor going to the
	 * back; in the event screen that it opens picks key of equipment (that screen going to the back
	 * and returning if away) and saves, and the editor comes back with the result.
	 */
	private static void editEvent(ActivityController<SceneEditActivity> ec, String row, String equipment, String key, boolean away) {
		SceneEditActivity edit = ec.get();
		if (row == null)
			edit.findViewById(R.id.linear_sceneedit_add).performClick();
		else
			row((ListView) edit.findViewById(R.id.listview_sceneedit_list), R.id.txt_list_defualt_desp1, row).performClick();
		// The event screen is started for a result. Its recorded request is kept so the result can
		// later be delivered against it.
		Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
		ec.pause().stop();
		ActivityController<SceneEventActivity> c = Robolectric.buildActivity(SceneEventActivity.class, request).setup();
		SceneEventActivity event = c.get();
		if (row != null)
			assertEquals(row, ((TextView) event.findViewById(R.id.txt_choosed_dev)).getText().toString());
		pick(event, equipment, key);
		if (away)
			c.pause().stop().restart().start().resume();
		event.findViewById(R.id.btn_sceneevent_save).performClick();
		// The editor is restarted and given the result before it resumes, the order in which
		// Android delivers a result to a stopped screen.
		ec.restart().start();
		shadowOf(edit).receiveResult(request, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());
		ec.resume();
		// One idle second passes before the caller reads the editor's event list.
		idle(1);
	}

	@Test
	public void listRunsScene() {
		SceneListActivity list = list().get();
		ListView scenes = (ListView) list.findViewById(R.id.list);
		assertTrue(rows(scenes, R.id.txt_list_defualt_desp1).containsAll(Arrays.asList("Go home", "Leave home")));
		row(scenes, R.id.txt_list_defualt_desp1, "Go home").performClick();
		// button1 in the scene's popup runs the scene. After one idle second the success toast is
		// checked.
		popup().getContentView().findViewById(R.id.button1).performClick();
		idle(1);
		assertEquals(list.getString(R.string.scene_execok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmEntryOpensLogs() {
		// As a tab of MainPageActivity, with no title of its own and the banner shown
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SceneListActivity.class);
		it.putExtra("handle", handle);
		// With ShowTitle false the alarm-log entry is shown, and its click passes the same handle
		// on to the log screen.
		it.putExtra("ShowTitle", false);
		SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class, it).setup().get();
		View entry = list.findViewById(R.id.LinearLayout_page_list_alarm);
		assertTrue(entry.isShown());
		entry.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmLogDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(handle, next.getIntExtra("handle", 0));
	}

	@Test
	public void deleteRemovesSceneAndBuiltInOnlyEdits() {
		// "Movie night" is added straight through CLib, not through the screens, so it already
		// exists when the list first loads.
		assertEquals(CLib.RS_OK, CLib.ClSceneAdd3(handle, 0, "Movie night", 0, 0, new SceneEven[0]));
		idle(1);
		SceneListActivity list = list().get();
		ListView scenes = (ListView) list.findViewById(R.id.list);
		row(scenes, R.id.txt_list_defualt_desp1, "Go home").performLongClick();
		// The built-in scene's long-press menu has a single entry. The added scene's menu also
		// offers delete, which is chosen next.
		assertEquals(1, find(popup().getContentView(), ListView.class).getCount());
		popup().dismiss();
		row(scenes, R.id.txt_list_defualt_desp1, "Movie night").performLongClick();
		choose(list.getString(R.string.scene_action_del));
		idle(1);
		assertEquals(list.getString(R.string.scene_delok), ShadowToast.getTextOfLatestToast());
		assertFalse(rows(scenes, R.id.txt_list_defualt_desp1).contains("Movie night"));
		assertTrue(rows(scenes, R.id.txt_list_defualt_desp1).contains("Go home"));
	}

	@Test
	public void addSceneShowsInList() {
		ActivityController<SceneListActivity> controller = list();
		SceneListActivity list = controller.get();
		// The title's first button starts the editor for a new scene.
		list.findViewById(R.id.Button_custom_title_btn1).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		controller.pause().stop();
		SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class, it).setup().get();
		edit.findViewById(R.id.linear_sceneedit_add).performClick();
		Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
		SceneEventActivity event = Robolectric.buildActivity(SceneEventActivity.class, request).setup().get();
		pick(event, "TV", "Power", "Volume up");
		event.findViewById(R.id.btn_sceneevent_save).performClick();
		// Saving with equipment and keys chosen finishes the event screen. Its result is then
		// delivered by hand to the editor, which here was never paused.
		assertTrue(event.isFinishing());
		shadowOf(edit).receiveResult(request, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());
		ListView events = (ListView) edit.findViewById(R.id.listview_sceneedit_list);
		idle(1);
		assertEquals(Arrays.asList("TV"), rows(events, R.id.txt_list_defualt_desp1));
		// The second text joins the chosen key labels, each followed by a space, so two keys give
		// "Power Volume up ".
		assertEquals(Arrays.asList("Power Volume up "), rows(events, R.id.txt_list_defualt_desp2));
		((EditText) edit.findViewById(R.id.edit_sceneedit_name)).setText("Movie night");
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertTrue(edit.isFinishing());
		controller.restart().start().resume();
		idle(1);
		assertEquals(list.getString(R.string.scene_addok), ShadowToast.getTextOfLatestToast());
		ListView scenes = (ListView) list.findViewById(R.id.list);
		// Typed as "Movie night", the name is listed as "Movie-night" after saving.
		assertTrue(rows(scenes, R.id.txt_list_defualt_desp1).contains("Movie-night"));
	}

	@Test
	public void editSceneChangesNameAndEvent() {
		ActivityController<SceneListActivity> controller = list();
		SceneListActivity list = controller.get();
		ListView scenes = (ListView) list.findViewById(R.id.list);
		ActivityController<SceneEditActivity> ec = editGoHome(controller);
		SceneEditActivity edit = ec.get();
		EditText name = (EditText) edit.findViewById(R.id.edit_sceneedit_name);
		assertEquals("Go-home", name.getText().toString());
		ListView events = (ListView) edit.findViewById(R.id.listview_sceneedit_list);
		assertEquals(Arrays.asList("TV", "Ceiling light"), rows(events, R.id.txt_list_defualt_desp1));
		// an event added, then another edited: the editor keeps both until saved
		editEvent(ec, null, "Fan", "Power", false);
		// Editing the TV row replaces its key rather than adding one, so it ends with "Volume down
		// " alone. The Fan event added just before stays last.
		editEvent(ec, "TV", "TV", "Volume down", false);
		assertEquals(Arrays.asList("TV", "Ceiling light", "Fan"), rows(events, R.id.txt_list_defualt_desp1));
		assertEquals(Arrays.asList("Volume down ", "Light ", "Power "), rows(events, R.id.txt_list_defualt_desp2));
		name.setText("Back home");
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		controller.restart().start().resume();
		idle(1);
		assertEquals(list.getString(R.string.scene_modok), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(scenes, R.id.txt_list_defualt_desp1).contains("Back-home"));
		assertFalse(rows(scenes, R.id.txt_list_defualt_desp1).contains("Go home"));
		// After the edit the TV event's stored value is 35. leavingTheEditorUnsavedKeepsTheScene
		// still reads 38 when nothing is saved.
		assertArrayEquals(new int[] { 35 }, scene("Back-home").events[0].ac_values);
		assertEquals(3, scene("Back-home").events.length);
	}

	/** An event moved to other equipment keeps it when the event screen went to the back first. */
	@Test
	public void eventMovedToOtherEquipmentAcrossARestart() {
		ActivityController<SceneEditActivity> ec = editGoHome(list());
		// The TV row is moved to the Fan with its Swing key, the event screen being restarted in
		// between. The row keeps its place at the top.
		editEvent(ec, "TV", "Fan", "Swing", true);
		ListView events = (ListView) ec.get().findViewById(R.id.listview_sceneedit_list);
		assertEquals(Arrays.asList("Fan", "Ceiling light"), rows(events, R.id.txt_list_defualt_desp1));
		ec.get().findViewById(R.id.btn_sceneedit_save).performClick();
		idle(1);
		// Saved without renaming, the scene is stored as "Go-home", and its first event now points
		// at the Fan's handle.
		assertEquals(eq(CLib.DevLookup(handle), "Fan").handle, scene("Go-home").events[0].obj_handle);
	}

	@Test
	public void leavingTheEditorUnsavedKeepsTheScene() {
		ActivityController<SceneListActivity> controller = list();
		SceneListActivity list = controller.get();
		ListView scenes = (ListView) list.findViewById(R.id.list);
		ActivityController<SceneEditActivity> edit = editGoHome(controller);
		editEvent(edit, "TV", "TV", "Volume up", false);
		// Finishing the editor without saving drops the edited event, so the stored value stays at
		// its earlier 38.
		edit.get().finish();
		controller.restart().start().resume();
		// running the scene reads it anew from the gateway
		row(scenes, R.id.txt_list_defualt_desp1, "Go home").performClick();
		popup().getContentView().findViewById(R.id.button1).performClick();
		idle(1);
		assertArrayEquals(new int[] { 38 }, scene("Go home").events[0].ac_values);
	}

	@Test
	public void refusals() {
		// The scene count is taken first and compared at the end, to show that none of the refused
		// saves added a scene.
		int before = CLib.SceneListLookup(handle).length;
		// An empty scene is not run: it offers to add actions in the editor
		ActivityController<SceneListActivity> controller = list();
		SceneListActivity list = controller.get();
		ListView scenes = (ListView) list.findViewById(R.id.list);
		row(scenes, R.id.txt_list_defualt_desp1, "Leave home").performClick();
		popup().getContentView().findViewById(R.id.button1).performClick();
		idle(1);
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(SceneEditActivity.class.getName(), it.getComponent().getClassName());
		// The editor opens with scene_action 2, the same value SceneTimerTest's edit helper uses
		// for an existing scene.
		assertEquals(2, it.getIntExtra("scene_action", 0));

		// No name: refused, and nothing is added
		list.findViewById(R.id.Button_custom_title_btn1).performClick();
		// The editor for a new scene is built from the intent of the title's add button, with the
		// list left running.
		SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.btn_sceneedit_save).performClick();
		assertEquals(edit.getString(R.string.sceneedit_noname_info), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// No key chosen: the event is not returned
		edit.findViewById(R.id.linear_sceneedit_add).performClick();
		SceneEventActivity event = Robolectric.buildActivity(SceneEventActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
		// With no keys given, pick chooses only the TV and leaves the key grid untouched.
		pick(event, "TV");
		event.findViewById(R.id.btn_sceneevent_save).performClick();
		assertEquals(event.getString(R.string.sceneedit_nokey_info), ShadowToast.getTextOfLatestToast());
		assertFalse(event.isFinishing());
		idle(1);
		// Checked on the gateway after one idle second.
		assertEquals(before, CLib.SceneListLookup(handle).length);
	}
}
