package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.view.AlertToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Equipment of the gateway: the list (by area or type, refresh, control screens, long-press
 * menu, RF scan, repeater), adding equipment, and the IR reporter's list.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class EquipmentTest {
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** Fresh service and singletons, then the gateway logged in as DeviceLoginActivity does. */
	static DevInfo startAndLogin() {
		CLib.UserList.clear();
		Config._instance = null;
		try {
			Field toast = AlertToast.class.getDeclaredField("toast");
			toast.setAccessible(true);
			toast.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(CLibService.class, service).create();
		UserInfo user = new UserInfo();
		assertEquals(CLib.RS_OK, CLib.ClUserLogin(user, "200000000001", "123456", 1));
		CLib.AddUser(user);
		idle();
		DevInfo dev = CLib.DevLookup(user.UserHandle);
		assertNotNull(dev);
		return dev;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static Equipment eq(DevInfo dev, String name) {
		dev = CLib.DevLookup(dev.handle);
		for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
			if (name.equals(dev.objs[i].name))
				return (Equipment) dev.objs[i];
		}
		return null;
	}

	static <T extends Activity> ActivityController<T> open(Class<T> cls, Bundle extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), cls);
		it.putExtras(extras);
		ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
		idle();
		return c;
	}

	static Bundle handle(int handle) {
		Bundle b = new Bundle();
		b.putInt("handle", handle);
		return b;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The content of the CustomDialog shown last (a PopupWindow). */
	static View dialog() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no dialog shown", popup);
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	static ListView dialogList() {
		ListView list = find(dialog(), ListView.class);
		assertNotNull("dialog has no list", list);
		return list;
	}

	/** The labels of the dialog's list. */
	static List<String> dialogItems() {
		ListView list = dialogList();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	static void chooseInDialog(String item) {
		ListView list = dialogList();
		int pos = dialogItems().indexOf(item);
		assertTrue("no item " + item + " in " + dialogItems(), pos >= 0);
		list.performItemClick(null, pos, pos);
		idle();
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void clickText(View root, String text) {
		View v = findText(root, text);
		assertNotNull("no " + text, v);
		v.performClick();
		idle();
	}

	/** The list row (rel_list_defualt) that shows text. */
	static View row(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no row " + text, v);
		while (v.getId() != R.id.rel_list_defualt)
			v = (View) v.getParent();
		return v;
	}

	/** Group title -> the equipment names under it, as the list shows them. */
	static List<String> groups(EquipmentListActivity a) {
		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.ExpandableListView_page_equipment_list))
				.getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			StringBuilder sb = new StringBuilder(ad.getGroup(g) + ":");
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				sb.append(((Equipment) ad.getChild(g, c)).name).append(',');
			out.add(sb.toString());
		}
		return out;
	}

	static String groupOf(EquipmentListActivity a, String name) {
		for (String g : groups(a)) {
			if (g.contains(":" + name + ",") || g.contains("," + name + ","))
				return g.substring(0, g.indexOf(':'));
		}
		return null;
	}

	private EquipmentListActivity list() {
		return open(EquipmentListActivity.class, handle(dev.handle)).get();
	}

	private void longPressMenu(EquipmentListActivity a, String eq, String item) {
		row(a, eq).performLongClick();
		idle();
		chooseInDialog(item);
	}

	// ---------------------------------------------------------------- the list

	@Test
	public void listGroupsByAreaOrByType() {
		EquipmentListActivity a = list();
		List<String> g = groups(a);
		assertEquals("Living room", groupOf(a, "TV"));
		assertEquals("Bedroom", groupOf(a, "Curtain"));
		assertEquals("Other", groupOf(a, "Kitchen smoke"));
		assertTrue(g.get(g.size() - 1), g.get(g.size() - 1).startsWith("Other:"));
		assertNotNull(row(a, "TV"));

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
		clickText(dialog(), "OK");
		assertEquals("Please enter a name", toast());
		assertEquals("Living room", groupOf(a, "TV"));

		longPressMenu(a, "TV", "Rename");
		EditText edit = find(dialog(), EditText.class);
		assertEquals("TV", edit.getText().toString());
		// The name field turns spaces into dashes
		edit.setText("Big TV");
		clickText(dialog(), "OK");
		assertEquals("Renamed", toast());
		assertEquals("Living room", groupOf(a, "Big-TV"));
		assertNull(groupOf(a, "TV"));
	}

	@Test
	public void moveToAnotherArea() {
		EquipmentListActivity a = list();
		assertEquals("Other", groupOf(a, "Kitchen smoke"));
		longPressMenu(a, "Kitchen smoke", "Change area");
		assertEquals(2, dialogItems().size());
		chooseInDialog("Bedroom");
		assertEquals("Done", toast());
		assertEquals("Bedroom", groupOf(a, "Kitchen smoke"));
	}

	@Test
	public void deleteRemovesIt() {
		EquipmentListActivity a = list();
		longPressMenu(a, "Fan", "Delete equipment");
		assertEquals("Equipment deleted", toast());
		assertNull(groupOf(a, "Fan"));
		assertNull(eq(dev, "Fan"));
	}

	@Test
	public void openingTheListScansForRfEquipment() {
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
		idle();
		assertFalse(dialogItems().contains("Use as repeater"));
		dialog().performClick();

		longPressMenu(a, "Window curtain", "Use as repeater");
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
		assertTrue(it.getBooleanExtra("slave_has_ir", false));
	}

	// ---------------------------------------------------------------- adding

	private static List<String> rows(Activity a) {
		ListView list = a.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Equipment) list.getAdapter().getItem(i)).name);
		return names;
	}

	@Test
	public void typeListShowsWhatTheDeviceCanAdd() {
		Bundle b = handle(dev.handle);
		b.putBoolean("slave_has_ir", true);
		EquipSupportListActivity types = open(EquipSupportListActivity.class, b).get();
		List<String> names = rows(types);
		assertEquals("TV", names.get(0));
		assertTrue(names.toString(), names.contains("Light"));
		assertTrue(names.contains("Door sensor"));
		assertTrue(names.contains("Emergency button"));
		assertFalse(names.contains("Air quality sensor"));

		row(types, "Set-top box").performClick();
		Intent it = shadowOf(types).getNextStartedActivity();
		assertEquals(EquipEditActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(51, it.getIntExtra("dev_type", 0));
		assertEquals("Set-top box", it.getStringExtra("dev_name"));
		assertEquals(dev.handle, it.getIntExtra("handle", 0));

		b = handle(dev.handle);
		b.putBoolean("only_alarm", true);
		names = rows(open(EquipSupportListActivity.class, b).get());
		assertEquals("Door sensor", names.get(0));
		assertFalse(names.contains("TV"));
	}

	private static void select(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (text.equals(spinner.getAdapter().getItem(i).toString())) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in spinner");
	}

	private ActivityController<EquipEditActivity> edit(int type, String name) {
		Bundle b = handle(dev.handle);
		b.putBoolean("slave_has_ir", true);
		open(EquipSupportListActivity.class, b);
		b = handle(dev.handle);
		b.putInt("dev_type", type);
		b.putString("dev_name", name);
		b.putBoolean("slave_has_ir", true);
		return open(EquipEditActivity.class, b);
	}

	@Test
	public void addedEquipmentAppearsInTheList() {
		ActivityController<EquipmentListActivity> list = open(EquipmentListActivity.class, handle(dev.handle));
		list.pause().stop();
		EquipEditActivity edit = edit(50, "TV").get();
		EditText name = edit.findViewById(R.id.edit_equipedit_name);
		assertEquals("Other-TV", name.getText().toString());
		select((Spinner) edit.findViewById(R.id.spinner_erea), "Bedroom");
		assertEquals("Bedroom-TV", name.getText().toString());
		select((Spinner) edit.findViewById(R.id.spinner_link), "Home gateway");
		select((Spinner) edit.findViewById(R.id.spinner_link), "Bedroom infrared");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle();
		assertEquals("Equipment added", toast());
		assertTrue(edit.isFinishing());
		assertTrue(EquipSupportListActivity._instance.isFinishing());

		Equipment added = eq(dev, "Bedroom-TV");
		assertEquals(50, added.dev_type);
		assertEquals("Bedroom infrared", CLib.ObjLookupByHandle(added.infr_slave_handle).name);
		list.restart().start().resume();
		idle();
		assertEquals("Bedroom", groupOf(list.get(), "Bedroom-TV"));
	}

	@Test
	public void addRefusesAnEmptyNameAndTakesASocketsWays() {
		EquipEditActivity edit = edit(101, "Socket").get();
		EditText name = edit.findViewById(R.id.edit_equipedit_name);
		int before = CLib.DevLookup(dev.handle).num_equipment;
		name.setText("");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle();
		assertEquals("Please enter a name", toast());
		assertFalse(edit.isFinishing());
		assertEquals(before, CLib.DevLookup(dev.handle).num_equipment);

		name.setText("Desk socket");
		select((Spinner) edit.findViewById(R.id.spinner_ways), "Two ways");
		select((Spinner) edit.findViewById(R.id.spinner_method), "Separate on and off keys");
		edit.findViewById(R.id.btn_equipedit_save).performClick();
		idle();
		assertEquals("Equipment added", toast());
		Equipment added = eq(dev, "Desk-socket");
		assertEquals(101, added.dev_type);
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
		Bundle b = handle(ir.handle);
		b.putInt("slave_handle", ir.handle);
		b.putString("name", ir.name);
		IRReporterListActivity a = open(IRReporterListActivity.class, b).get();
		assertNotNull(findText(a.getWindow().getDecorView(), "No infrared equipment"));

		// The TV is linked to this IR reporter (as the equipment list's menu does); event 4 follows
		assertEquals(CLib.RS_OK, CLib.ClEqSetAlarmAssist001e(eq(dev, "TV").handle, ir.handle));
		idle();
		assertEquals(1, rows(a).size());
		row(a, "TV").performClick();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EquipControlTVActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(eq(dev, "TV").handle, it.getIntExtra("eq_handle", 0));
	}
}
