/*
 * Tests the tab-customization screen, reached from the home page's "Customize tabs" menu entry.
 * Items in its paged grid are moved by dispatching synthetic touch events, and the order is read
 * back from each item's "text"-tagged label. The order is then saved and confirmed, and the home
 * page is reopened to check which labels became tabs and which moved to the menu. Every test
 * starts from a fresh app start and login in startApp, and the resulting user handle is shared by
 * every home page the test opens.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.clickDialog;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.menu;
import static com.galmevo.smarthome.Host.menuItems;
import static com.galmevo.smarthome.Host.nextClass;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.tab;
import static com.galmevo.smarthome.Host.tabTitles;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnezo.view.dragdropgrid.PagedDragDropGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SystemDiyActivity: the tab order dragged in its grid, saved, and followed by the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RealTabHost.class, Host.RealTabSpec.class, Host.HostedActivities.class })
public class DiyTest {
	// User handle returned by the login in startApp, passed to every home page this class opens.
	private int handle;

	@Before
	public void startApp() throws Exception {
		Host.startApp();
		// Runs after Host.startApp, so each test logs in again on a freshly started app.
		handle = login(GATEWAY, "123456").UserHandle;
	}

	/** The DIY screen, opened from the home page's menu */
	private SystemDiyActivity openDiy() {
		MainPageActivity page = open(MainPageActivity.class, handle);
		menu(page, "Customize tabs");
		// The menu entry only records the start request, so the test builds the DIY activity
		// itself from that same intent and keeps its extras.
		Intent it = shadowOf(page).getNextStartedActivity();
		assertEquals(SystemDiyActivity.class.getName(), it.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, and idle(1) lets posted work
		// finish before the grid is read.
		SystemDiyActivity diy = Robolectric.buildActivity(SystemDiyActivity.class, it).setup().get();
		idle(1);
		return diy;
	}

	private static PagedDragDropGrid grid(SystemDiyActivity diy) {
		return diy.findViewById(R.id.PagedDragDropGrid_page_sys_diy);
	}

	/** The grid's items (every child with a label), in their order */
	private static List<View> items(SystemDiyActivity diy) {
		List<View> items = new ArrayList<View>();
		ViewGroup grid = grid(diy);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only children holding a "text"-tagged view count as items, so the indices of items()
			// and labels() refer to the same views.
			if (grid.getChildAt(i).findViewWithTag("text") != null)
				items.add(grid.getChildAt(i));
		}
		return items;
	}

	private static List<String> labels(SystemDiyActivity diy) {
		List<String> labels = new ArrayList<String>();
		for (View item : items(diy))
			labels.add(((TextView) item.findViewWithTag("text")).getText().toString());
		return labels;
	}

	private static void touch(View grid, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0; the event goes back
		// to the pool after dispatch.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		grid.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Presses the item with this label until it is picked up, moves it to (x, y) and lets go */
	private static void drag(SystemDiyActivity diy, String label, float x, float y) {
		// If the label is absent, indexOf gives -1 and get() throws, so a misspelled label fails
		// the test at this point.
		View item = items(diy).get(labels(diy).indexOf(label));
		View grid = grid(diy);
		// Item positions are in the grid's scrolled content, so the x scroll is subtracted to get
		// the touch point on screen. For example, left 720, width 360 and scrollX 720 give x = 720
		// + 180 - 720 = 180; y is not adjusted.
		touch(grid, MotionEvent.ACTION_DOWN, item.getLeft() + item.getWidth() / 2 - grid.getScrollX(), item.getTop() + item.getHeight() / 2);
		// Pauses between the press and the moves so the press can pick the item up before it is
		// moved.
		idle(1);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		touch(grid, MotionEvent.ACTION_UP, x, y);
		idle(1);
	}

	private static void dragOnto(SystemDiyActivity diy, String label, String onto) {
		View target = items(diy).get(labels(diy).indexOf(onto));
		// The drop point is the target's centre, worked out with the same scroll correction that
		// drag() applies to the start point.
		drag(diy, label, target.getLeft() + target.getWidth() / 2 - grid(diy).getScrollX(), target.getTop() + target.getHeight() / 2);
	}

	@Test
	public void draggedOrderIsSavedAndTheHomePageFollowsIt() {
		SystemDiyActivity diy = openDiy();
		// The order the screen shows before anything has been saved.
		assertEquals(Arrays.asList("Equipment", "Cameras", "Scenes", "Security", "Areas"), labels(diy));
		dragOnto(diy, "Areas", "Equipment");
		// Dropping Areas on Equipment swaps the two items, and the three items between them keep
		// their places.
		assertEquals(Arrays.asList("Areas", "Cameras", "Scenes", "Security", "Equipment"), labels(diy));
		// Selects the sort-by-type icon, which the reopened screen is expected to show as visible.
		diy.findViewById(R.id.ImageView_page_sys_diy_eq_sort_by_type).performClick();
		diy.btn1.performClick();
		// Confirming the save leads to SplashActivity, and the home page is then opened again as
		// after a restart.
		clickDialog("Yes");
		idle(1);
		assertEquals(SplashActivity.class.getName(), nextClass());

		// after the restart: the first three are the tabs, the other two join the menu
		MainPageActivity page = open(MainPageActivity.class, handle);
		assertEquals(Arrays.asList("Areas", "Cameras", "Scenes"), tabTitles(page));
		// Areas is now the first label, so the current tab is the areas screen.
		assertTrue(tab(page) instanceof AreaActivity);
		// Only menu positions 2 and 3 are checked; the first two menu entries are outside this
		// assertion.
		assertEquals(Arrays.asList("Security", "Equipment"), menuItems(page).subList(2, 4));
		menu(page, "Equipment");
		assertEquals(EquipmentListActivity.class.getName(), nextClass());

		// the screen shows what was saved; saving it unchanged just closes it
		diy = openDiy();
		assertEquals(Arrays.asList("Areas", "Cameras", "Scenes", "Security", "Equipment"), labels(diy));
		// The sort choice was saved along with the order, so only the by-type icon is visible.
		assertEquals(View.VISIBLE, diy.findViewById(R.id.ImageView_page_sys_diy_eq_sort_by_type).getVisibility());
		assertEquals(View.INVISIBLE, diy.findViewById(R.id.ImageView_page_sys_diy_eq_sort_by_area).getVisibility());
		// Nothing has changed, so saving just shows the toast and finishes the screen, with no
		// confirmation dialog.
		diy.btn1.performClick();
		assertEquals("Settings saved", toast());
		assertTrue(diy.isFinishing());
	}

	@Test
	public void onlyAFiveEntryListChangesTheTabs() {
		SystemDiyActivity diy = openDiy();
		// Scenes and Equipment swap, giving Scenes, Cameras, Equipment, Security, Areas.
		dragOnto(diy, "Scenes", "Equipment");
		// dropped on the delete zone at the grid's bottom
		drag(diy, "Areas", grid(diy).getWidth() / 2, grid(diy).getHeight() - 5);
		assertEquals(Arrays.asList("Scenes", "Cameras", "Equipment", "Security"), labels(diy));
		diy.btn1.performClick();
		clickDialog("No");
		idle(1);

		MainPageActivity page = open(MainPageActivity.class, handle);
		// The tabs and menu keep the starting order, because the saved list had only four entries.
		assertEquals(Arrays.asList("Equipment", "Cameras", "Scenes"), tabTitles(page));
		assertEquals(Arrays.asList("Security", "Areas"), menuItems(page).subList(2, 4));
	}
}
