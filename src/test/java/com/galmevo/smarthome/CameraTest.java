/*
 * Robolectric tests of the camera list, opened as the main page's camera tab opens it, on a fresh
 * login before each test. Rows are found by walking the ExpandableListView's child views for a bar
 * whose first text is the camera's name; its state text and its long-press menu are read and
 * driven through the dialog it opens. Results are checked through row texts, toasts, started
 * intents, the adapter's area groups and the areas the library holds.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.camera;
import static com.galmevo.smarthome.Host.click;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.find;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Obj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera list of gateway 200000000001: its camera "Hall camera" and what its menu does. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Name of the camera every test acts on; renameCamera changes it to "Porch".
	 */
	static final String CAMERA = "Hall camera";
	private Context app;
	private int handle;
	/**
	 * Built anew in open before each test.
	 */
	private CameraListActivity list;

	@Before
	public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		handle = startAndLogin().handle;
		// As the main page's camera tab opens it
		Intent it = new Intent(app, CameraListActivity.class);
		it.putExtra("handle", handle);
		it.putExtra("ShowTitle", false);
		// setup runs the activity through create, start and resume; idle then lets the list fill
		// before tests read rows.
		list = Robolectric.buildActivity(CameraListActivity.class, it).setup().get();
		idle(1);
	}

	/** The row of the camera named name. */
	private View row(String name) {
		ExpandableListView ex = (ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list);
		// Only child views the list has laid out are searched, and children without the bar are
		// skipped by the null check. No match returns null, which renameCamera uses to show the
		// old name is gone.
		for (int i = 0; i < ex.getChildCount(); i++) {
			View bar = ex.getChildAt(i).findViewById(R.id.rel_list_defualt);
			if (bar != null && name.equals(((TextView) bar.findViewById(R.id.txt_list_defualt_desp1)).getText().toString()))
				return bar;
		}
		return null;
	}

	private String state(String name) {
		// Assumes the row exists: for a missing name row returns null and this fails with
		// NullPointerException.
		return ((TextView) row(name).findViewById(R.id.txt_list_defualt_state)).getText().toString();
	}

	private void menu(String name, int item) {
		// click reports whether an item with that text was found, so a missing menu item fails
		// here.
		row(name).performLongClick();
		assertTrue(click(dialog(), text(item)));
	}

	@Test
	public void listsTheCameraAndOpensItsVideo() {
		assertEquals(text(R.string.sys_dev_bind_online), state(CAMERA));
		assertEquals("300000000001", ((TextView) row(CAMERA).findViewById(R.id.txt_list_defualt_desp2)).getText().toString());
		row(CAMERA).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		// The video screen gets the camera's own handle, not the gateway login handle.
		assertEquals(camera(handle).handle, next.getIntExtra("handle", 0));
	}

	@Test
	public void renameCamera() {
		menu(CAMERA, R.string.sys_dev_mod_name);
		View dialog = dialog();
		find(dialog, EditText.class).setText("Porch");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.slave_change_name_ok), ShadowToast.getTextOfLatestToast());
		// Renaming shows a toast, and the row is then found under the new name only.
		assertNull(row(CAMERA));
		assertNotNull(row("Porch"));
	}

	@Test
	public void moveCameraToArea() {
		// Group 0 is the "other" area before the move, holding the camera.
		ExpandableListAdapter groups = ((ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list)).getExpandableListAdapter();
		assertEquals(text(R.string.area_other), ((Area) groups.getGroup(0)).area_name);
		menu(CAMERA, R.string.modify_area);
		// Choosing Bedroom toasts success at once; idle then lets the groups reload.
		assertTrue(click(dialog(), "Bedroom"));
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		// One group remains after the move, Bedroom with the camera, so the "other" group is gone.
		assertEquals(1, groups.getGroupCount());
		assertEquals("Bedroom", ((Area) groups.getGroup(0)).area_name);
		assertEquals(CAMERA, ((Obj) groups.getChild(0, 0)).name);
	}

	/** An earlier area deleted while the area menu is open: the camera goes to the area chosen. */
	@Test
	public void moveCameraToAreaAfterAReload() {
		menu(CAMERA, R.string.modify_area);
		// Deletes the library's first area while the area menu is still open, then lets the list
		// reload before Bedroom is chosen.
		CLib.ClAreaDel(CLib.DevLookup(handle).areas[0].area_handle);
		idle(1);
		assertTrue(click(dialog(), "Bedroom"));
		idle(1);
		// One area is left, Bedroom, and the list shows it as group 0.
		assertEquals(1, CLib.DevLookup(handle).areas.length);
		assertEquals("Bedroom", ((Area) ((ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list)).getExpandableListAdapter().getGroup(0)).area_name);
	}

	@Test
	public void unbindThenBindWithWrongAndRightPassword() {
		// Unbinding from the menu changes the row's state text after idle.
		menu(CAMERA, R.string.unbind_dev);
		idle(1);
		assertEquals(text(R.string.sys_dev_unbind), state(CAMERA));

		// An unbound camera asks for its password when clicked; the device refuses a wrong one
		row(CAMERA).performClick();
		View dialog = dialog();
		// A wrong password set from the dialog leaves the camera in the wrong-password state.
		find(dialog, EditText.class).setText("000000");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.slave_binding_err_pwd), state(CAMERA));

		// Setting the right bind password from the menu brings the camera back online.
		menu(CAMERA, R.string.sys_dev_mod_bind_pwd);
		dialog = dialog();
		find(dialog, EditText.class).setText("123456");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.sys_dev_bind_online), state(CAMERA));
	}

	@Test
	public void rebootTakesTheCameraOfflineAWhile() {
		menu(CAMERA, R.string.sys_dev_reroot);
		// Confirming the reboot toasts at once; after idle the camera shows offline.
		assertTrue(click(dialog(), text(R.string.common_ok)));
		assertEquals(text(R.string.sys_dev_reroot_ok), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals(text(R.string.sys_dev_bind_offline), state(CAMERA));
		// Clicking an offline camera toasts and starts no video screen.
		row(CAMERA).performClick();
		assertEquals(text(R.string.sys_dev_offline), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		// The longer idle lets the camera come back online.
		idle(5);
		assertEquals(text(R.string.sys_dev_bind_online), state(CAMERA));
	}

	@Test
	public void alarmEntryOpensTheAlarmLogs() {
		// The alarm entry opens the alarm logs with the gateway's login handle.
		list.findViewById(R.id.LinearLayout_page_camera_list_alerm).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmLogDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(handle, next.getIntExtra("handle", 0));
	}
}
