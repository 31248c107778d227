/*
 * Tests the gateway's equipment list and the screens reached from it, on a tall w400dp-h1600dp
 * screen. The list is opened fresh through opened(), and groups() flattens its expandable adapter
 * into "Title:name,name," strings, which groupOf searches. Long-press menus go through row, choose
 * and idle, and their dialogs are read with dialogItems. Adding runs the type list and then the
 * edit screen and checks what CLib holds afterwards. The IR reporter test links equipment through
 * CLib and watches the list rebuild.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.choose;
import static com.galmevo.smarthome.Host.clickDialog;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.extras;
import static com.galmevo.smarthome.Host.find;
import static com.galmevo.smarthome.Host.findText;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.row;
import static com.galmevo.smarthome.Host.setup;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Equipment of the gateway: the list (by area or type, refresh, control screens, long-press
 * menu, RF scan, repeater), adding equipment, and the IR reporter's list.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class EquipmentTest {
	/**
	 * Gateway from startAndLogin; equipment is looked up in it by name with eq.
	 */
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** cls opened with these extras, a second later */
	private static <T extends Activity> ActivityController<T> opened(Class<T> cls, Bundle extras) {
		// idle(1) after setup lets work posted during start finish before the test reads the
		// screen.
		ActivityController<T> c = setup(cls, extras);
		idle(1);
		return c;
	}

	/** The labels of the dialog's list. */
	private static List<String> dialogItems() {
		ListView list = find(dialog(), ListView.class);
		// Fails with a message when the dialog has no list, instead of throwing a null pointer
		// error below.
		assertNotNull("dialog has no list", list);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	/** Group title -> the equipment names under it, as the list shows them. */
	static List<String> groups(EquipmentListActivity a) {
		// The adapter is read directly, so groups include items that are not laid out on screen.
		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.ExpandableListView_page_equipment_list))
				.getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			// Each child name is followed by a comma, for example "Living room:TV,", so an empty
			// group ends in ":".
			StringBuilder sb = new StringBuilder(ad.getGroup(g) + ":");
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				sb.append(((Equipment) ad.getChild(g, c)).name).append(',');
			out.add(sb.toString());
		}
		return out;
	}

	static String groupOf(EquipmentListActivity a, String name) {
		for (String g : groups(a)) {
			// A name must be preceded by ":" or "," and followed by ",", so "TV" does not match
			// inside "Big-TV,".
			if (g.contains(":" + name + ",") || g.contains("," + name + ","))
				return g.substring(0, g.indexOf(':'));
		}
		// null when no group has the name, which the tests use to show that equipment is gone.
		return null;
	}

	private EquipmentListActivity list() {
		// Each call builds a new activity, so it reads settings written since the last call.
		return opened(EquipmentListActivity.class, extras("handle", dev.handle)).get();
	}

	private void longPressMenu(EquipmentListActivity a, String eq, String item) {
		row(a, eq).performLongClick();
		idle(1);
		choose(item);
		idle(1);
	}

	// ---------------------------------------------------------------- the list

	@Test
	public void listGroupsByAreaOrByType() {
		EquipmentListActivity a = list();
		List<String> g = groups(a);
		assertEquals("Living room", groupOf(a, "TV"));
		assertEquals("Bedroom", groupOf(a, "Curtain"));
		assertEquals("Other", groupOf(a, "Kitchen smoke"));
		// The last group under the area sort is "Other"; the assertion message prints that group's
		// string.
		assertTrue(g.get(g.size() - 1), g.get(g.size() - 1).startsWith("Other:"));
		assertNotNull(row(a, "TV"));

		// Switches the stored sort to by-type, which the list built by the next list() call uses.
		new Config(a).setSystemDiyEqSort(Config.EQ_SORT_BY_TYPE);
		a = list();
		assertEquals("TVs", groupOf(a, "TV"));
		assertEquals("Curtains", groupOf(a, "Curtain"));
		assertEquals("Alarms", groupOf(a, "Kitchen smoke"));
		for (String group : groups(a))
			assertFalse("empty group " + group, group.endsWith(":"));
	}

	@Test
	public void tapOpensTheControlScreenOfTheType() {
		EquipmentListActivity a = list();
		row(a, "TV").performClick();
		// Read from the application's shadow, where the row's start request is recorded.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EquipControlTVActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(dev.handle, it.getIntExtra("handle", 0));
		assertEquals(eq(dev, "TV").handle, it.getIntExtra("eq_handle", 0));

		row(a, "Front door").performClick();
		it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SecurityControlActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(eq(dev, "Front door").handle, it.getIntExtra("eq_handle", 0));
	}

	@Test
	public void renameFromTheMenuRefusesAnEmptyNameAndShowsTheNewOne() {
		EquipmentListActivity a = list();
		longPressMenu(a, "TV", "Rename");
		find(dialog(), EditText.class).setText("");
		clickDialog("OK");
		idle(1);
		assertEquals("Please enter a name", toast());
		// The empty name was refused and the TV stays in its group under its old name.
		assertEquals("Living room", groupOf(a, "TV"));

		longPressMenu(a, "TV", "Rename");
		EditText edit = find(dialog(), EditText.class);
		assertEquals("TV", edit.getText().toString());
		// The name field turns spaces into dashes
		edit.setText("Big TV");
		clickDialog("OK");
		idle(1);
		assertEquals("Renamed", toast());
		assertEquals("Living room", groupOf(a, "Big-TV"));
		// groupOf matches whole names only, so the old name is confirmed gone and is not found
		// inside "Big-TV".
		assertNull(groupOf(a, "TV"));
	}

	@Test
	public void moveToAnotherArea() {
		EquipmentListActivity a = list();
		assertEquals("Other", groupOf(a, "Kitchen smoke"));
		longPressMenu(a, "Kitchen smoke", "Change area");
		// The move dialog offers exactly 2 areas.
		assertEquals(2, dialogItems().size());
		choose("Bedroom");
		idle(1);
		assertEquals("Done", toast());
		assertEquals("Bedroom", groupOf(a, "Kitchen smoke"));
	}

	@Test
	public void deleteRemovesIt() {
		EquipmentListActivity a = list();
		longPressMenu(a, "Fan", "Delete equipment");
		assertEquals("Equipment deleted", toast());
		assertNull(groupOf(a, "Fan"));
		// The equipment is removed from the gateway's data as well as from the list.
		assertNull(eq(dev, "Fan"));
	}

	@Test
	public void openingTheListScansForRfEquipment() {
		// Porch light is absent until the list is opened, and after that it is listed under Other.
		assertNull(eq(dev, "Porch light"));
		EquipmentListActivity a = list();
		assertEquals("Other", groupOf(a, "Porch light"));
	}

	@Test
	public void repeaterSettingShowsOnTheRow() {
		EquipmentListActivity a = list();
		View state = row(a, "Window curtain").findViewById(R.id.txt_list_defualt_state);
		assertFalse(state.isShown());
		row(a, "TV").performLongClick();
		idle(1);
		// The TV's menu has no repeater entry; only the Window curtain's menu is used to turn
		// repeating on.
		assertFalse(dialogItems().contains("Use as repeater"));
		dialog().performClick();

		longPressMenu(a, "Window curtain", "Use as repeater");
		// The flag is read from the gateway data, and the row then shows "Repeater" in its state
		// text.
		assertTrue(eq(dev, "Window curtain").rf_repeater_on);
		state = row(a, "Window curtain").findViewById(R.id.txt_list_defualt_state);
		assertTrue(state.isShown());
		assertEquals("Repeater", ((TextView) state).getText().toString());

		longPressMenu(a, "Window curtain", "Stop repeating");
		assertFalse(eq(dev, "Window curtain").rf_repeater_on);
		assertFalse(row(a, "Window curtain").findViewById(R.id.txt_list_defualt_state).isShown());
	}

	@Test
	public void addButtonOpensTheTypeList() {
		EquipmentListActivity a = list();
		a.btn1.performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(EquipSupportListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(dev.handle, it.getIntExtra("handle", 0));
		// The add button passes slave_has_ir as true to the type list.
		assertTrue(it.getBooleanExtra("slave_has_ir", false));
	}

	// ---------------------------------------------------------------- adding

	private static List<String> rows(Activity a) {
		// Used for the type list and the IR reporter list alike, since both keep Equipment items
		// in R.id.list.
		ListView list = a.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Equipment) list.getAdapter().getItem(i)).name);
		return names;
	}

	@Test
	public void typeListShowsWhatTheDeviceCanAdd() {
		Bundle b = extras("handle", dev.handle);
		b.putBoolean("slave_has_ir", true);
		EquipSupportListActivity types = opened(EquipSupportListActivity.class, b).get();
		List<String> names = rows(types);
		assertEquals("TV", names.get(0));
		assertTrue(names.toString(), names.contains("Light"));
		assertTrue(names.contains("Door sensor"));
		assertTrue(names.contains("Emergency button"));
		assertFalse(names.contains("Air quality sensor"));

		row(types, "Set-top box").performClick();
		Intent it = shadowOf(types).getNextStartedActivity();
		assertEquals(EquipEditActivity.class.getName(), it.getComponent().getClassName());
		// Choosing Set-top box passes dev_type 51 and the type's name to the edit screen.
		assertEquals(51, it.getIntExtra("dev_type", 0));
		assertEquals("Set-top box", it.getStringExtra("dev_name"));
		assertEquals(dev.handle, it.getIntExtra("handle", 0));

		b = extras("handle", dev.handle);
		// With only_alarm set, the list starts with Door sensor and leaves out TV.
		b.putBoolean("only_alarm", true);
		names = rows(opened(EquipSupportListActivity.class, b).get());
		assertEquals("Door sensor", names.get(0));
		assertFalse(names.contains("TV"));
	}

	private static void select(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (text.equals(spinner.getAdapter().getItem(i).toString())) {
				spinner.setSelection(i);
				// Selecting by index and then idling lets the spinner's listener update the screen
				// before the next step.
				idle(1);
				return;
			}
		}
		// Fails when no item has this text, so a misspelled option cannot be skipped without
		// notice.
		throw new AssertionError("no " + text + " in spinner");
	}

	private ActivityController<EquipEditActivity> edit(int type, String name) {
		Bundle b = extras("handle", dev.handle);
		b.putBoolean("slave_has_ir", true);
		// Opens the type list first, so that the type list the save is expected to finish (checked
		// through its _instance) exists.
		opened(EquipSupportListActivity.class, b);
		b = extras("handle", dev.handle);
		b.putInt("dev_type", type);
		b.putString("dev_name", name);
		b.putBoolean("slave_has_ir", true);
		return opened(EquipEditActivity.class, b);
	}

	@Test
	public void addedEquipmentAppearsInTheList() {
		ActivityController<EquipmentListActivity> list = opened(EquipmentListActivity.class, extras("handle", dev.handle));
		// The list is paused and stopped while equipment is added, and restarted below so that it
		// rebuilds from the new data.
		list.pause().stop();
		EquipEditActivity edit = edit(50, "TV").get();
		EditText name = edit.findViewById(R.id.edit_equipedit_name);
		// The default name is the area, a dash and the type name, and choosing Bedroom changes it
		// to "Bedroom-TV".
		assertEquals("Other-TV", name.getText().toString());
		select((Spinner) edit.findViewById(R.id.spinner_erea), "Bedroom");
		assertEquals("Bedroom-TV", name.getText().toString());
		select((Spinner) edit.findViewById(R.id.spinner_link), "Home gateway");
		// The link is selected twice, and the last choice is the one stored as the equipment's
		// infr_slave_handle.
		select((Spinner) edit.findViewById(R.id.spinner_link), "Bedroom infrared");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle(1);
		assertEquals("Equipment added", toast());
		assertTrue(edit.isFinishing());
		assertTrue(EquipSupportListActivity._instance.isFinishing());

		Equipment added = eq(dev, "Bedroom-TV");
		assertEquals(50, added.dev_type);
		assertEquals("Bedroom infrared", CLib.ObjLookupByHandle(added.infr_slave_handle).name);
		list.restart().start().resume();
		idle(1);
		assertEquals("Bedroom", groupOf(list.get(), "Bedroom-TV"));
	}

	@Test
	public void addRefusesAnEmptyNameAndTakesASocketsWays() {
		EquipEditActivity edit = edit(101, "Socket").get();
		EditText name = edit.findViewById(R.id.edit_equipedit_name);
		// Taken before the empty save to show that the refused save added nothing.
		int before = CLib.DevLookup(dev.handle).num_equipment;
		name.setText("");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle(1);
		assertEquals("Please enter a name", toast());
		assertFalse(edit.isFinishing());
		assertEquals(before, CLib.DevLookup(dev.handle).num_equipment);

		name.setText("Desk socket");
		select((Spinner) edit.findViewById(R.id.spinner_ways), "Two ways");
		select((Spinner) edit.findViewById(R.id.spinner_method), "Separate on and off keys");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle(1);
		assertEquals("Equipment added", toast());
		Equipment added = eq(dev, "Desk-socket");
		assertEquals(101, added.dev_type);
		// "Two ways" gives group_num 2, and separate on and off keys set is_more_ctrl.
		assertEquals(2, added.group_num);
		assertTrue(added.is_more_ctrl);
	}

	// ---------------------------------------------------------------- IR reporter

	@Test
	public void irReporterListIsRebuiltOnEvent4() {
		Slave ir = null;
		for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
			if (dev.objs[i].name.equals("Bedroom infrared"))
				ir = (Slave) dev.objs[i];
		}
		Bundle b = extras("handle", ir.handle);
		b.putInt("slave_handle", ir.handle);
		b.putString("name", ir.name);
		IRReporterListActivity a = opened(IRReporterListActivity.class, b).get();
		// The empty-list text is searched in the whole window, because the list itself has no
		// rows.
		assertNotNull(findText(a.getWindow().getDecorView(), "No infrared equipment"));

		// The TV is linked to this IR reporter (as the equipment list's menu does); event 4 follows
		assertEquals(CLib.RS_OK, CLib.ClEqSetAlarmAssist001e(eq(dev, "TV").handle, ir.handle));
		idle(1);
		// After the idle the list holds exactly the TV, and tapping it opens the TV control screen
		// for that equipment.
		assertEquals(1, rows(a).size());
		row(a, "TV").performClick();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EquipControlTVActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(eq(dev, "TV").handle, it.getIntExtra("eq_handle", 0));
	}
}
