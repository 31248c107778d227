package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.view.AlertToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The camera list of gateway 200000000001: its camera "Hall camera" and what its menu does. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	static final String CAMERA = "Hall camera";
	private Context app;
	private int handle;
	private CameraListActivity list;

	/** Starts the service and logs in to the gateway as DeviceLoginActivity does; its handle. */
	static int login() throws Exception {
		CLib.UserList.clear();
		Field toast = AlertToast.class.getDeclaredField("toast");
		toast.setAccessible(true);
		toast.set(null, null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(CLibService.class, service).create();
		UserInfo user = new UserInfo();
		assertEquals(CLib.RS_OK, CLib.ClUserLogin(user, "200000000001", "123456", 1));
		CLib.AddUser(user);
		idle(1);
		assertTrue(user.is_login);
		return user.UserHandle;
	}

	/** The gateway's camera. */
	static Obj camera(int handle) {
		DevInfo dev = CLib.DevLookup(handle);
		for (Obj obj : dev.objs) {
			if (obj.has_video())
				return obj;
		}
		return null;
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The dialog (a PopupWindow) shown last. */
	static View dialog() {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** Clicks what shows text in v, a list item or a visible view, and lets the click arrive. */
	static boolean click(View v, String text) {
		boolean done = find(v, text);
		shadowOf(Looper.getMainLooper()).idle();
		return done;
	}

	private static boolean find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				if (text.equals(lv.getAdapter().getItem(i).toString()))
					return lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			}
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (find(((ViewGroup) v).getChildAt(i), text))
				return true;
		}
		return false;
	}

	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	@Before
	public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		handle = login();
		// As the main page's camera tab opens it
		Intent it = new Intent(app, CameraListActivity.class);
		it.putExtra("handle", handle);
		it.putExtra("ShowTitle", false);
		list = Robolectric.buildActivity(CameraListActivity.class, it).setup().get();
		idle(1);
	}

	/** The row of the camera named name. */
	private View row(String name) {
		ExpandableListView ex = (ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list);
		for (int i = 0; i < ex.getChildCount(); i++) {
			View bar = ex.getChildAt(i).findViewById(R.id.rel_list_defualt);
			if (bar != null && name.equals(((TextView) bar.findViewById(R.id.txt_list_defualt_desp1)).getText().toString()))
				return bar;
		}
		return null;
	}

	private String state(String name) {
		return ((TextView) row(name).findViewById(R.id.txt_list_defualt_state)).getText().toString();
	}

	private void menu(String name, int item) {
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
		assertEquals(camera(handle).handle, next.getIntExtra("handle", 0));
	}

	@Test
	public void renameCamera() {
		menu(CAMERA, R.string.sys_dev_mod_name);
		View dialog = dialog();
		editText(dialog).setText("Porch");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.slave_change_name_ok), ShadowToast.getTextOfLatestToast());
		assertNull(row(CAMERA));
		assertNotNull(row("Porch"));
	}

	@Test
	public void moveCameraToArea() {
		ExpandableListAdapter groups = ((ExpandableListView) list.findViewById(R.id.ExpandableListView_page_camera_list)).getExpandableListAdapter();
		assertEquals(text(R.string.area_other), ((Area) groups.getGroup(0)).area_name);
		menu(CAMERA, R.string.modify_area);
		assertTrue(click(dialog(), "Bedroom"));
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals(1, groups.getGroupCount());
		assertEquals("Bedroom", ((Area) groups.getGroup(0)).area_name);
		assertEquals(CAMERA, ((Obj) groups.getChild(0, 0)).name);
	}

	@Test
	public void unbindThenBindWithWrongAndRightPassword() {
		menu(CAMERA, R.string.unbind_dev);
		idle(1);
		assertEquals(text(R.string.sys_dev_unbind), state(CAMERA));

		// An unbound camera asks for its password when clicked; the device refuses a wrong one
		row(CAMERA).performClick();
		View dialog = dialog();
		editText(dialog).setText("000000");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.slave_binding_err_pwd), state(CAMERA));

		menu(CAMERA, R.string.sys_dev_mod_bind_pwd);
		dialog = dialog();
		editText(dialog).setText("123456");
		assertTrue(click(dialog, text(R.string.common_ok)));
		idle(1);
		assertEquals(text(R.string.sys_dev_bind_online), state(CAMERA));
	}

	@Test
	public void rebootTakesTheCameraOfflineAWhile() {
		menu(CAMERA, R.string.sys_dev_reroot);
		assertTrue(click(dialog(), text(R.string.common_ok)));
		assertEquals(text(R.string.sys_dev_reroot_ok), ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals(text(R.string.sys_dev_bind_offline), state(CAMERA));
		row(CAMERA).performClick();
		assertEquals(text(R.string.sys_dev_offline), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		idle(5);
		assertEquals(text(R.string.sys_dev_bind_online), state(CAMERA));
	}

	@Test
	public void alarmEntryOpensTheAlarmLogs() {
		list.findViewById(R.id.LinearLayout_page_camera_list_alerm).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmLogDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(handle, next.getIntExtra("handle", 0));
	}
}
