/*
 * Robolectric tests drive the area list, an area's device list and the area edit screen against
 * device state read and changed through CLib, using the handle from a login made before each test.
 * Rows are found by the text in txt_list_defualt_desp1, and area rows carry a title of the form
 * "Name(count)", so helpers match and parse that form. Tests that open a second screen take the
 * intent the list just started, build that activity from it, and pause and stop the list
 * meanwhile. Restarting the list afterwards with idle lets it reload, so assertions after a
 * restart see what the library now holds.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.choose;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.extras;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.rows;
import static com.galmevo.smarthome.Host.setup;
import static com.galmevo.smarthome.Host.startAndLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnezo.clib.CLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Areas: the list, the devices of an area, adding, editing and deleting an area. */
@RunWith(RobolectricTestRunner.class)
public class AreaTest {
	/**
	 * Handle of the logged-in device, passed as the "handle" extra to every screen these tests
	 * build.
	 */
	private int handle;

	/**
	 * Runs before each test, so every test reads the handle of its own login.
	 */
	@Before
	public void login() throws Exception {
		handle = startAndLogin().handle;
	}

	/**
	 * Returns the controller rather than the activity, so tests can later pause, stop and restart
	 * the list around a second screen.
	 */
	private ActivityController<AreaActivity> list() {
		return setup(AreaActivity.class, extras("handle", handle));
	}

	/**
	 * Clicking goes through the row's own click handling and toggles the box, so calling this on a
	 * ticked row unticks it, as editAreaUnticksEquipment does with "Curtain".
	 */
	private static void tick(ListView list, String name) {
		CheckBox box = (CheckBox) row(list, R.id.txt_list_defualt_desp1, name).findViewById(R.id.check_box);
		box.performClick();
	}

	private static boolean ticked(ListView list, String name) {
		return ((CheckBox) row(list, R.id.txt_list_defualt_desp1, name).findViewById(R.id.check_box)).isChecked();
	}

	/** The area row whose title is the name and the count after it, e.g. "Bedroom(2)". */
	private static String area(ListView list, String name) {
		// Pattern.quote keeps the name's characters literal, and a title matches only as the name
		// followed by "(digits)": "Bedroom(3)" matches "Bedroom", "Bedroom 2(1)" does not. The
		// first match is returned; null means no such area, which tests use to check an area is
		// gone.
		for (String title : rows(list, R.id.txt_list_defualt_desp1)) {
			if (title.matches(Pattern.quote(name) + "\\(\\d+\\)"))
				return title;
		}
		return null;
	}

	private static int count(String title) {
		// The greedy ".*" makes this keep the digits of the last parenthesised count: "Living
		// room(3)" gives 3. A title without that ending leaves text that parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(title.replaceAll(".*\\((\\d+)\\)", "$1"));
	}

	@Test
	public void tapShowsAreaDevices() {
		AreaActivity list = list().get();
		ListView areas = (ListView) list.findViewById(R.id.list);
		assertNotNull(area(areas, "Bedroom"));
		String living = area(areas, "Living room");
		// The full title, count included, is needed to find the row, because the count is part of
		// its text.
		row(areas, R.id.txt_list_defualt_desp1, living).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(AreaDeviceActivity.class.getName(), it.getComponent().getClassName());
		// Built from the exact intent the list started, so the device list gets the extras the
		// area list put there.
		ActivityController<AreaDeviceActivity> controller = Robolectric.buildActivity(AreaDeviceActivity.class, it).setup();
		ListView devices = (ListView) controller.get().findViewById(R.id.list);
		List<String> names = rows(devices, R.id.txt_list_defualt_desp1);
		// The count in the area's title equals the number of rows in its device list.
		assertEquals(count(living), names.size());
		assertTrue(names.containsAll(Arrays.asList("TV", "Ceiling light", "Front door")));
		assertFalse(names.contains("Air conditioner"));

		// Equipment deleted meanwhile is left out when the list comes back
		controller.pause().stop();
		CLib.ClEqDel(eq(CLib.DevLookup(handle), "TV").handle);
		idle(1);
		controller.restart().start().resume();
		idle(1);
		names = rows(devices, R.id.txt_list_defualt_desp1);
		// living was read before the deletion, so its count is the old one and one fewer row is
		// expected.
		assertEquals(count(living) - 1, names.size());
		assertFalse(names.contains("TV"));
	}

	@Test
	public void longPressDeletes() {
		AreaActivity list = list().get();
		ListView areas = (ListView) list.findViewById(R.id.list);
		// A long press opens the area menu; choose picks its item by the visible string.
		row(areas, R.id.txt_list_defualt_desp1, area(areas, "Bedroom")).performLongClick();
		choose(list.getString(R.string.area_del));
		idle(1);
		assertEquals(list.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
		assertNull(area(areas, "Bedroom"));
		assertNotNull(area(areas, "Living room"));
	}

	/** An earlier area deleted while the menu is open: Delete removes the area long-pressed. */
	@Test
	public void longPressDeletesThatAreaAfterAReload() {
		AreaActivity list = list().get();
		ListView areas = (ListView) list.findViewById(R.id.list);
		row(areas, R.id.txt_list_defualt_desp1, area(areas, "Bedroom")).performLongClick();
		// Deletes the library's first area while the menu for Bedroom is still open, and idle lets
		// the list reload before Delete is chosen. Zero areas afterwards means both that area and
		// Bedroom are gone.
		CLib.ClAreaDel(CLib.DevLookup(handle).areas[0].area_handle);
		idle(1);
		choose(list.getString(R.string.area_del));
		idle(1);
		assertEquals(0, CLib.DevLookup(handle).areas.length);
	}

	@Test
	public void addAreaWithTickedEquipment() {
		ActivityController<AreaActivity> controller = list();
		AreaActivity list = controller.get();
		list.findViewById(R.id.Button_custom_title_btn1).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		// Stopping the list while the edit screen works lets the later restart reload it with the
		// new area.
		controller.pause().stop();
		AreaEditActivity edit = Robolectric.buildActivity(AreaEditActivity.class, it).setup().get();
		ListView objs = (ListView) edit.findViewById(R.id.listview_areaedit_list);
		// Two items ticked here give the "(2)" expected in the new area's title.
		tick(objs, "Kitchen smoke");
		tick(objs, "Hall camera");
		((EditText) edit.findViewById(R.id.edit_areaedit_name)).setText("Kitchen");
		edit.findViewById(R.id.txt_bar_set).performClick();
		idle(1);
		assertEquals(edit.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
		// After a successful save the edit screen finishes itself.
		assertTrue(edit.isFinishing());
		controller.restart().start().resume();
		idle(1);
		ListView areas = (ListView) list.findViewById(R.id.list);
		assertEquals("Kitchen(2)", area(areas, "Kitchen"));
	}

	@Test
	public void editAreaUnticksEquipment() {
		ActivityController<AreaActivity> controller = list();
		AreaActivity list = controller.get();
		ListView areas = (ListView) list.findViewById(R.id.list);
		String bedroom = area(areas, "Bedroom");
		row(areas, R.id.txt_list_defualt_desp1, bedroom).performLongClick();
		// Edit started from the menu brings the edit screen up for the long-pressed area.
		choose(list.getString(R.string.area_edit));
		Intent it = shadowOf(list).getNextStartedActivity();
		controller.pause().stop();
		AreaEditActivity edit = Robolectric.buildActivity(AreaEditActivity.class, it).setup().get();
		// The name field is filled with the area's name without the count.
		assertEquals("Bedroom", ((EditText) edit.findViewById(R.id.edit_areaedit_name)).getText().toString());
		ListView objs = (ListView) edit.findViewById(R.id.listview_areaedit_list);
		// Items already in the area start ticked and others do not: Curtain is in Bedroom, TV is
		// not.
		assertTrue(ticked(objs, "Curtain"));
		assertFalse(ticked(objs, "TV"));
		tick(objs, "Curtain");
		((EditText) edit.findViewById(R.id.edit_areaedit_name)).setText("Guest");
		edit.findViewById(R.id.txt_bar_set).performClick();
		idle(1);
		assertTrue(edit.isFinishing());
		controller.restart().start().resume();
		idle(1);
		assertNull(area(areas, "Bedroom"));
		// The renamed area keeps Bedroom's other items: with "Bedroom(2)" before, unticking
		// Curtain leaves "Guest(1)".
		assertEquals("Guest(" + (count(bedroom) - 1) + ")", area(areas, "Guest"));
	}

	@Test
	public void emptyNameRefused() {
		// The area count is read through the library before the screen opens, to compare after the
		// refused save.
		int before = CLib.DevLookup(handle).areas.length;
		AreaActivity list = list().get();
		list.findViewById(R.id.Button_custom_title_btn1).performClick();
		AreaEditActivity edit = Robolectric.buildActivity(AreaEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Saving with the name field left empty.
		edit.findViewById(R.id.txt_bar_set).performClick();
		idle(1);
		assertEquals(edit.getString(R.string.area_null_name), ShadowToast.getTextOfLatestToast());
		// A refused save leaves the screen open and adds no area.
		assertFalse(edit.isFinishing());
		assertEquals(before, CLib.DevLookup(handle).areas.length);
	}
}
