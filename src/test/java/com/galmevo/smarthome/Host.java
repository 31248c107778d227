package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.http.StandInHttpServer;
import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.Config;
import com.ixnezo.view.AlertToast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the tests share, as the host does it: a fresh start of the library's service, logins
 * through CLib as the login screens do them, and screens, dialogs and lists read and tapped as a
 * person would. Also the tab hosting that the tab pages need (RealTabHost, RealTabSpec,
 * HostedActivities).
 */
public final class Host {
	static final String GATEWAY = "200000000001";
	static final String PHONE = "13800138000";
	static final String PLUG = "200000000002";

	private Host() {
	}

	// ---------------------------------------------------------------- start and login

	/**
	 * Fresh users, singletons and toast (static state outlives a test in one JVM), then the
	 * service that the application started, created so that ClInit runs and CLib.handler is set.
	 */
	static Context start() {
		Context app = RuntimeEnvironment.getApplication();
		CLib.UserList.clear();
		Config._instance = null;
		BitmapUtils._instance = null;
		BaseActivity.showBindTip = true;
		try {
			// AlertToast keeps one Toast, made in an earlier test's application
			Field toast = AlertToast.class.getDeclaredField("toast");
			toast.setAccessible(true);
			toast.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CLibService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(CLibService.class, service).create();
		assertNotNull(CLib.handler);
		return app;
	}

	/** start(), with storage mounted and the HTTP stand-in up, as the tab pages need. */
	static Context startApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInHttpServer.start();
		return start();
	}

	/**
	 * Logs in with a serial number (or a phone number) and password through CLib, as
	 * DeviceLoginActivity (PhoneLoginActivity) does.
	 */
	static UserInfo login(String sn, String password) {
		UserInfo user = new UserInfo();
		assertEquals(CLib.RS_OK, CLib.ClUserLogin(user, sn, password, 1));
		CLib.AddUser(user);
		idle(1);
		assertTrue(CLib.UserLookup(user.UserHandle).is_login);
		return user;
	}

	/** start(), then the gateway logged in; the device that its pages get. */
	static DevInfo startAndLogin() {
		start();
		DevInfo dev = CLib.DevLookup(login(GATEWAY, "123456").UserHandle);
		assertNotNull(dev);
		assertTrue(dev.is_login);
		return dev;
	}

	/** The screen that the login screen opens for the user's device, through BridgeActivity. */
	static Intent pageAfterLogin(UserInfo user) {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		login.gotoPageByType(user.dev[0]);
		Intent bridge = shadowOf(login).getNextStartedActivity();
		BridgeActivity b = Robolectric.buildActivity(BridgeActivity.class, bridge).setup().get();
		return shadowOf(b).getNextStartedActivity();
	}

	/** The page of the plug, logged in by serial number. */
	static PlugInforActivity openPlug() {
		Intent it = pageAfterLogin(login(PLUG, "888888"));
		assertEquals(PlugInforActivity.class.getName(), it.getComponent().getClassName());
		PlugInforActivity page = Robolectric.buildActivity(PlugInforActivity.class, it).setup().get();
		idle(1);
		return page;
	}

	/** The phone user's device list, opened through the bridge as the login screen opens it */
	static ActivityController<PhoneSlaveListActivity> listController(int handle) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class);
		it.putExtra("handle", handle);
		it.putExtra("class", PhoneSlaveListActivity.class.getName());
		BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, it).setup().get();
		Intent next = shadowOf(bridge).getNextStartedActivity();
		assertEquals(PhoneSlaveListActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<PhoneSlaveListActivity> lc = Robolectric.buildActivity(PhoneSlaveListActivity.class, next).setup();
		idle(1);
		return lc;
	}

	static PhoneSlaveListActivity openList(int handle) {
		return listController(handle).get();
	}

	/** The list comes back to the front with the result of the screen it started */
	static void backTo(ActivityController<PhoneSlaveListActivity> lc, Intent started, Intent result) {
		lc.restart();
		shadowOf(lc.get()).receiveResult(started, Activity.RESULT_OK, result);
		lc.resume();
		idle(1);
	}

	/**
	 * Taps the + button of the device list; on the add screen that opens in front of it, types
	 * the serial number and password and taps OK.
	 */
	static PhoneAddDeviceActivity addDevice(ActivityController<PhoneSlaveListActivity> lc, String sn, String pwd) {
		lc.get().findViewById(R.id.Button_custom_title_btn1).performClick();
		return enterDevice(openStarted(lc, PhoneAddDeviceActivity.class), sn, pwd);
	}

	/** Types the serial number and password on the add screen and taps OK */
	static PhoneAddDeviceActivity enterDevice(PhoneAddDeviceActivity add, String sn, String pwd) {
		type(add, R.id.edit_adddevice_name, sn);
		type(add, R.id.edit_adddevice_pwd, pwd);
		add.findViewById(R.id.btn_adddevice_ok).performClick();
		return add;
	}

	/** The phone login screen, with the number and password typed and Login tapped */
	static PhoneLoginActivity phoneLogin(String phone, String pwd) {
		PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
		type(login, R.id.edit_loginphone_phone, phone);
		type(login, R.id.edit_loginphone_pwd, pwd);
		click(login, R.id.btn_loginphone_login);
		idle(1);
		return login;
	}

	/** The device login screen, with the serial number and password typed and Login tapped */
	static DeviceLoginActivity deviceLogin(String sn, String pwd) {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		type(login, R.id.EditText_device_login_username, sn);
		type(login, R.id.EditText_device_login_pwd, pwd);
		click(login, R.id.Button_device_login_login);
		idle(1);
		return login;
	}

	/** The screen that the bridge opens after a login */
	static String bridgedTo(Activity a) {
		return next(a, BridgeActivity.class).getStringExtra("class");
	}

	// ---------------------------------------------------------------- time, strings, screens

	/** Lets the main looper run for this long, so that the stand-in's delayed events arrive. */
	static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** The app's string */
	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The text of the TextView id on the screen */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of the TextView id in v */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Extras from key, value pairs (int, boolean or String values). */
	static Bundle extras(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Integer)
				b.putInt((String) kv[i], (Integer) kv[i + 1]);
			else if (kv[i + 1] instanceof Boolean)
				b.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
			else
				b.putString((String) kv[i], (String) kv[i + 1]);
		}
		return b;
	}

	/** cls started with these extras, through create, start and resume */
	static <T extends Activity> ActivityController<T> setup(Class<T> cls, Bundle extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), cls);
		it.putExtras(extras);
		return Robolectric.buildActivity(cls, it).setup();
	}

	static <T extends Activity> T open(Class<T> cls, Bundle extras) {
		return setup(cls, extras).get();
	}

	/** cls opened for the device or user with this handle */
	static <T extends Activity> T open(Class<T> cls, int handle) {
		return open(cls, extras("handle", handle));
	}

	/** Opens the screen cls that the screen of from started, in front of it. */
	static <T extends Activity> T openStarted(ActivityController<?> from, Class<T> cls) {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		from.pause().stop();
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The screen that a started last, or null */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The screen that a started last, which is screen */
	static Intent next(Activity a, Class<?> screen) {
		Intent next = next(a);
		assertNotNull("no screen started", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The class of the screen that the app started last, or null */
	static String nextClass() {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}

	// ---------------------------------------------------------------- views

	/** The first view of this class in v (v itself included), or null */
	static <V> V find(View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The text views in v that a person sees, in their order */
	static List<TextView> shownTexts(View v) {
		List<TextView> out = new ArrayList<TextView>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<TextView> out) {
		if (v instanceof TextView && v.isShown())
			out.add((TextView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The first shown text view in v whose text is text, or null */
	static View findText(View v, String text) {
		for (TextView t : shownTexts(v)) {
			if (text.equals(t.getText().toString()))
				return t;
		}
		return null;
	}

	/** Clicks the list item or visible view in v that shows text, and lets the click arrive. */
	static boolean click(View v, String text) {
		boolean done = clickIn(v, text);
		shadowOf(Looper.getMainLooper()).idle();
		return done;
	}

	private static boolean clickIn(View v, String text) {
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
			if (clickIn(((ViewGroup) v).getChildAt(i), text))
				return true;
		}
		return false;
	}

	/** Measures and lays out v at width x height, as a screen does, so that a list makes its rows */
	static <V extends View> V layout(V v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		return v;
	}

	// ---------------------------------------------------------------- dialogs

	/** The dialog shown last (CustomDialog is a PopupWindow), or null */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The content of the CustomDialog shown last, which is showing. */
	static View dialog() {
		PopupWindow popup = popup();
		assertNotNull("no dialog shown", popup);
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** The message of the dialog shown last */
	static String dialogMessage() {
		return text(popup().getContentView(), R.id.message);
	}

	/** Clicks the button or list item of the open dialog whose text is text. */
	static void clickDialog(String text) {
		assertTrue("no " + text + " in the dialog", click(dialog(), text));
	}

	/** Taps the item of the open dialog's list (a menu) whose text is item. */
	static void choose(String item) {
		assertTrue("no item " + item + " in the dialog", click(dialog(), item));
	}

	/** Lets the dialog come, taps what shows text in it and lets the tap take effect */
	static void tapInDialog(String text) {
		idle(1);
		clickDialog(text);
		idle(1);
	}

	/** Types name into the open name dialog and taps its OK button. */
	static void enterName(String name) {
		View content = dialog();
		find(content, EditText.class).setText(name);
		content.findViewById(R.id.button1).performClick();
		idle(0.1);
	}

	/** Taps the positive button of an AlertDialog, and lets the tap arrive. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- lists

	/** The rows of a list as it shows them when scrolled through. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(i, null, list));
		return rows;
	}

	/** The texts of the TextView textId of each row */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(list))
			texts.add(text(row, textId));
		return texts;
	}

	/** The row whose TextView textId shows text */
	static View row(ListView list, int textId, String text) {
		for (View row : rows(list)) {
			if (text.equals(text(row, textId)))
				return row;
		}
		throw new AssertionError("no row " + text + " in " + rows(list, textId));
	}

	/** The row views a ListView draws after a layout pass. */
	static List<View> layoutRows(ListView list) {
		layout(list, 480, 2000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** The list row that shows text (rows are rel_list_defualt), or null */
	static View row(Activity a, String text) {
		for (TextView t : shownTexts(a.getWindow().getDecorView())) {
			if (!t.getText().toString().equals(text))
				continue;
			for (View v = t; v != null; v = (View) v.getParent()) {
				if (v.getId() == R.id.rel_list_defualt)
					return v;
			}
		}
		return null;
	}

	/** The text under the row's first line (its state line) */
	static String state(Activity a, String text) {
		return text(row(a, text), R.id.txt_list_defualt_desp3);
	}

	// ---------------------------------------------------------------- devices

	/** The device's equipment with this name, as the library holds it now, or null */
	static Equipment eq(DevInfo dev, String name) {
		dev = CLib.DevLookup(dev.handle);
		for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
			if (name.equals(dev.objs[i].name))
				return (Equipment) dev.objs[i];
		}
		return null;
	}

	/** The equipment's key key_id, as the library holds it now, or null */
	static Key key(Equipment eq, int key_id) {
		eq = (Equipment) CLib.ObjLookupByHandle(eq.handle);
		for (int i = 0; i < eq.key_count; i++) {
			if (eq.key[i].key_id == key_id)
				return eq.key[i];
		}
		return null;
	}

	/** Opens the control screen the way the equipment list does, through onClickEquipment. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(DevInfo dev, Equipment eq) {
		eq.onClickEquipment(dev.handle, eq, RuntimeEnvironment.getApplication());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T screen = Robolectric.buildActivity(cls, intent).setup().get();
			idle(0.1);
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Records each library event that reaches the screen in front, then hands it on. */
	static List<Integer> recordEvents() {
		final List<Integer> events = new ArrayList<Integer>();
		final Handler screen = CLib.ServiceHandler;
		CLib.ServiceHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				events.add(msg.getData().getInt("event"));
				screen.handleMessage(msg);
			}
		};
		return events;
	}

	/** The device's camera. */
	static Obj camera(int handle) {
		DevInfo dev = CLib.DevLookup(handle);
		for (Obj obj : dev.objs) {
			if (obj.has_video())
				return obj;
		}
		return null;
	}

	// ---------------------------------------------------------------- tab pages

	/** The activity shown in the current tab */
	static Activity tab(BaseTabActivity page) {
		return page.mLocalActivityManager.getCurrentActivity();
	}

	static List<String> tabTitles(BaseTabActivity page) {
		List<String> titles = new ArrayList<String>();
		TabWidget tabs = page.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(text(tabs.getChildTabViewAt(i), R.id.TextView_tabwidget_title));
		return titles;
	}

	static List<String> menuItems(BaseActivity page) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < page.MoreMenuAdapter.getCount(); i++)
			items.add(page.MoreMenuAdapter.getItem(i).Title);
		return items;
	}

	/** Opens the more-menu and taps the row with this label */
	static void menu(BaseActivity page, String label) {
		page.btnMore.performClick();
		int i = menuItems(page).indexOf(label);
		assertTrue(label, i >= 0);
		View row = page.MoreMenuAdapter.getView(i, null, page.List_more_menu);
		row.findViewById(R.id.rel_list_defualt).performClick();
	}

	/*
	 * The host's tab hosting. Robolectric's own ShadowTabHost only records tabs and starts none, so
	 * these shadows let TabHost and TabSpec run their real code, and stand LocalActivityManager on
	 * Robolectric's activity controller: each tab's activity is created, started, resumed, paused
	 * and stopped as a LocalActivityManager in single mode does, and its window becomes the tab's
	 * content.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class HostedActivities {
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;
		private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Map<String, Integer> states = new HashMap<String, Integer>();
		private String resumed;
		private int curState = CREATED;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
			curState = CREATED;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) {
			if (resumed != null && !resumed.equals(id) && curState == RESUMED)
				moveTo(resumed, STARTED);
			if (!tabs.containsKey(id)) {
				try {
					tabs.put(id, Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).create());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				states.put(id, CREATED);
			}
			moveTo(id, curState);
			resumed = id;
			return tabs.get(id).get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return resumed == null ? null : tabs.get(resumed).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			curState = RESUMED;
			if (resumed != null)
				moveTo(resumed, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			curState = STARTED;
			if (resumed != null)
				moveTo(resumed, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			curState = CREATED;
			for (String id : tabs.keySet())
				moveTo(id, CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> tab : tabs.values())
				tab.destroy();
			tabs.clear();
		}

		private void moveTo(String id, int state) {
			ActivityController<? extends Activity> tab = tabs.get(id);
			int now = states.get(id);
			if (state == RESUMED && now == CREATED)
				tab.start().postCreate(null).resume();
			else if (state == RESUMED && now == STARTED)
				tab.resume();
			else if (state == STARTED && now == CREATED)
				tab.start();
			else if (state < now) {
				if (now == RESUMED)
					tab.pause();
				if (state == CREATED)
					tab.stop();
			}
			states.put(id, state);
		}
	}
}
