package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.animation.AnimationSet;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Key;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.wheel.WheelView;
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
import java.util.ArrayList;
import java.util.List;

/** The equipment control screens, one short test each, on the gateway 200000000001. */
@RunWith(RobolectricTestRunner.class)
public class EquipControlTest {
	private DevInfo dev;

	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** Fresh service and singletons, then the gateway logged in as DeviceLoginActivity does it. */
	static DevInfo startAndLogin() {
		CLib.UserList.clear();
		Config._instance = null;
		BaseActivity.showBindTip = true;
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
		idle(1);
		DevInfo dev = CLib.DevLookup(user.UserHandle);
		assertTrue(dev.is_login);
		return dev;
	}

	static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	static Equipment eq(DevInfo dev, String name) {
		for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
			Equipment eq = (Equipment) dev.objs[i];
			if (eq.name.equals(name))
				return eq;
		}
		throw new AssertionError("no equipment " + name);
	}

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

	static PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Taps the item of the open menu whose text is item. */
	static void choose(String item) {
		ListView list = find(popup().getContentView(), ListView.class);
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(item)) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				idle(0.1);
				return;
			}
		}
		fail("no menu item " + item);
	}

	/** Types name into the open name dialog and taps its OK button. */
	static void enterName(String name) {
		View content = popup().getContentView();
		find(content, EditText.class).setText(name);
		content.findViewById(R.id.button1).performClick();
		idle(0.1);
	}

	static <V> V find(View view, Class<V> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				V found = find(group.getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The cell of a screen's key grid that shows text. */
	static View cell(Activity screen, int grid, String text) {
		GridView view = (GridView) screen.findViewById(grid);
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView label = find(view.getChildAt(i), TextView.class);
			if (label != null && label.getText().toString().equals(text))
				return view.getChildAt(i);
		}
		throw new AssertionError("no key " + text);
	}

	static Intent nextScreen(Activity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void airConditionerRelearnsFromItsMenu() {
		Equipment ac = eq(dev, "Air conditioner");
		EquipControlAirConditionerActivity screen = open(dev, ac);
		screen.findViewById(R.id.rel_power).performLongClick();
		choose(string(R.string.eq_key_action_learn));
		Intent learn = nextScreen(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(34, learn.getIntExtra("key_id", 0));
		assertEquals(ac.handle, learn.getIntExtra("eq_handle", 0));
		assertEquals(dev.handle, learn.getIntExtra("handle", 0));
		assertEquals(1, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void airConditionerKeySavesModeAndTemperatureAsItsName() {
		Equipment ac = eq(dev, "Air conditioner");
		// As the learning screen opens it after key 1 was saved
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EquipControlAirNewEditInfoActivity.class);
		intent.putExtra("key_id", 1);
		intent.putExtra("eq_handle", ac.handle);
		intent.putExtra("handle", dev.handle);
		intent.putExtra("air_mode", 1);
		intent.putExtra("air_temper", 24);
		EquipControlAirNewEditInfoActivity screen = Robolectric.buildActivity(EquipControlAirNewEditInfoActivity.class, intent).setup().get();
		cell(screen, R.id.GridView_mode_show, string(R.string.eq_air_btn_hot)).performClick();
		cell(screen, R.id.GridView_mode_show, string(R.string.eq_air_btn_hot));
		assertEquals(string(R.string.eq_air_btn_hot), ((TextView) screen.findViewById(R.id.txt_desp_mod)).getText().toString());
		((WheelView) screen.findViewById(R.id.wheel_temper)).setCurrentItem(26 - 16);
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		assertTrue(screen.isFinishing());
		idle(0.5);
		assertEquals("M2T26", key(ac, 1).name);
	}

	@Test
	public void curtainLearnsOnTheEquipmentWhenChosen() {
		Equipment curtain = eq(dev, "Curtain");
		EquipControlCurtainActivity screen = open(dev, curtain);
		screen.findViewById(R.id.RelativeLayout_curtain_stop).performLongClick();
		choose(string(R.string.eq_key_action_learn));
		choose(string(R.string.eq_learn_method_eq));
		Intent learn = nextScreen(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(3, learn.getIntExtra("key_id", 0));
		assertEquals(3, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void rfCurtainPanelsFollowTheCurtain() {
		Equipment curtain = eq(dev, "Window curtain");
		EquipControlCurtainRFActivity screen = open(dev, curtain);
		screen.findViewById(R.id.RelativeLayout_curtain_open).performClick();
		idle(0.5);
		// Opening fully takes the curtain's 20 seconds
		AnimationSet slide = (AnimationSet) screen.findViewById(R.id.imageView_curtain_left).getAnimation();
		assertEquals(20000, slide.getAnimations().get(0).getDuration());
		idle(6);
		assertEquals(100, ((Equipment) CLib.ObjLookupByHandle(curtain.handle)).group_state);
		assertFalse(string(R.string.eq_curtain_rf_return).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void irCustomAddsANamedKey() {
		Equipment fan = eq(dev, "Fan");
		EquipControlIRCustomActivity screen = open(dev, fan);
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		enterName("Timer");
		idle(0.5);
		Key timer = key(fan, 3);
		assertEquals("Timer", timer.name);
		assertFalse(timer.had_learned);
		cell(screen, R.id.GridView, "Timer");
		assertNull(nextScreen(screen));
	}

	@Test
	public void lightRenamesALearnedKey() {
		Equipment light = eq(dev, "Ceiling light");
		EquipControlLightActivity screen = open(dev, light);
		cell(screen, R.id.GridView_controllight_ways, "2" + string(R.string.eq_light_key_switch));
		cell(screen, R.id.GridView_controllight_ways, "Light").performLongClick();
		choose(string(R.string.eq_key_action_rename));
		enterName("Lamp");
		idle(0.5);
		assertEquals("Lamp", key(light, 1).name);
		cell(screen, R.id.GridView_controllight_ways, "Lamp");
	}

	@Test
	public void plugAddsAMissingWayThenLearnsItOnTheHost() {
		Equipment plug = eq(dev, "Wall socket");
		EquipControlPlugActivity screen = open(dev, plug);
		cell(screen, R.id.GridView_controllight_ways, "2" + string(R.string.eq_plug_key_switch)).performClick();
		idle(0.5);
		assertNotNull(key(plug, 2));
		choose(string(R.string.eq_learn_method_host));
		Intent learn = nextScreen(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(2, learn.getIntExtra("key_id", 0));
		assertEquals(2, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void soundLightAlarmSendsALearnedKey() {
		EquipControlSLAlarmActivity screen = open(dev, eq(dev, "Siren"));
		List<Integer> events = recordEvents();
		cell(screen, R.id.GridView, "Alarm").performClick();
		idle(0.5);
		assertTrue(events.contains(626));
		assertNull(nextScreen(screen));
	}

	@Test
	public void setTopBoxAddsAKeyFromItsMenuAndLearnsIt() {
		Equipment stb = eq(dev, "Set-top box");
		EquipControlSTBActivity screen = open(dev, stb);
		screen.findViewById(R.id.button_ok).performLongClick();
		choose(string(R.string.eq_key_action_learn));
		idle(0.5);
		Intent learn = nextScreen(screen);
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		assertEquals(41, learn.getIntExtra("key_id", 0));
		assertEquals(string(R.string.common_ok), learn.getStringExtra("key_name"));
		assertEquals(1, learn.getIntExtra("learn_mode", 0));
	}

	@Test
	public void sceneControllerSendsALearnedKey() {
		EquipControlSceneControllerActivity screen = open(dev, eq(dev, "Scene panel"));
		List<Integer> events = recordEvents();
		cell(screen, R.id.GridView, "Go home").performClick();
		idle(0.5);
		assertTrue(events.contains(626));
		assertNull(nextScreen(screen));
	}

	@Test
	public void tvShowsLearnedKeysAndSendsThem() {
		EquipControlTVActivity screen = open(dev, eq(dev, "TV"));
		assertEquals(R.drawable.broad_btn_power_learned_selector,
				shadowOf(screen.findViewById(R.id.button_power).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.broad_btn_mute_selector,
				shadowOf(screen.findViewById(R.id.button_mute).getBackground()).getCreatedFromResId());
		List<Integer> events = recordEvents();
		screen.findViewById(R.id.button_power).performClick();
		idle(0.5);
		assertEquals(java.util.Arrays.asList(626), events);
	}

	@Test
	public void wifiCustomDeletesAKey() {
		Equipment heater = eq(dev, "Water heater");
		EquipControlWiFiCustomActivity screen = open(dev, heater);
		cell(screen, R.id.GridView, "Heat").performLongClick();
		choose(string(R.string.eq_key_action_del));
		idle(0.5);
		assertNull(key(heater, 1));
		assertEquals(0, ((GridView) screen.findViewById(R.id.GridView)).getAdapter().getCount());
	}

	@Test
	public void cameraKeyGridSendsALearnedKey() {
		Slave camera = null;
		for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
			if (((Slave) dev.objs[i]).name.equals("Hall camera"))
				camera = (Slave) dev.objs[i];
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra("handle", camera.handle);
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		screen.findViewById(R.id.LinearLayout_page_video_eqcontrol).performClick();
		ListView rows = (ListView) screen.findViewById(R.id.list_eq_control);
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		List<Integer> events = recordEvents();
		View row = rows.getChildAt(0);
		assertEquals("TV", ((TextView) row.findViewById(R.id.txt_eq_name)).getText().toString());
		GridView grid = (GridView) row.findViewById(R.id.gridview);
		grid.getChildAt(0).findViewById(R.id.lin_grid_item).performClick();
		idle(0.5);
		assertTrue(events.contains(626));
	}
}
