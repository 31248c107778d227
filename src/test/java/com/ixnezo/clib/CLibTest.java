/*
 * Exercises CLib's static API directly, with no app screens. It covers login, user and device
 * lookups, areas, equipment keys, phone registration, slave binding, alarm phones, scenes, plug
 * and scene timers, and weather. setUp clears the user list and installs a main-looper handler
 * that records each event as code, object handle and error number, then calls ClInit. Events
 * arrive as messages on that handler, so each test makes its calls and runs idle to release
 * answers due within a second. It then checks the recorded events with got, and the objects that
 * the lookups return.
 */
package com.ixnezo.clib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmevo.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CLib as the app calls it, with the stand-in library and the devices of stubs/devices.json.
 * A plain Application keeps the app's service out, so the events land in this test's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CLibTest {
	/**
	 * Gateway account name; its numeric form is also the device id that DevLookup accepts.
	 */
	private static final String GATEWAY = "200000000001";
	/**
	 * One entry per event, in arrival order: code, object handle, error number.
	 */
	private final List<int[]> events = new ArrayList<int[]>();

	@Before
	public void setUp() {
		// Clearing the static user list keeps users from an earlier test out of the lookups.
		CLib.UserList.clear();
		CLib.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Each message's bundle carries event, obj_handle and err_no; returning true marks
				// the message as handled.
				events.add(new int[] { msg.getData().getInt("event"), msg.getData().getInt("obj_handle"),
						msg.getData().getInt("err_no") });
				return true;
			}
		});
		assertEquals(CLib.RS_OK, CLib.ClInit(Timer.getZone(), 0, "test-phone".getBytes(), ""));
	}

	/** Delivers the answers that are due within a second. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * True if any recorded event has this code, whatever its position or error number.
	 */
	private boolean got(int event) {
		for (int[] e : events) {
			if (e[0] == event)
				return true;
		}
		return false;
	}

	private UserInfo login(String name, String password) {
		UserInfo user = new UserInfo();
		assertEquals(CLib.RS_OK, CLib.ClUserLogin(user, name, password, 1));
		CLib.AddUser(user);
		// Even a refused login is returned, so callers can read last_err and is_login.
		idle();
		return user;
	}

	/**
	 * Returns the first equipment with exactly this name, or null when none matches.
	 */
	private Equipment equipment(DevInfo dev, String name) {
		for (Obj obj : dev.objs) {
			if (obj instanceof Equipment && obj.name.equals(name))
				return (Equipment) obj;
		}
		return null;
	}

	@Test
	public void deviceLogin() {
		UserInfo user = new UserInfo();
		CLib.ClUserLogin(user, GATEWAY, "123456", 1);
		CLib.AddUser(user);
		// Nothing is recorded before idle, because the answer is posted to the handler and not
		// delivered during the call.
		assertTrue("answers come later, never inline", events.isEmpty());
		idle();
		assertEquals(3, events.get(0)[0]);
		assertEquals(user.UserHandle, events.get(0)[1]);
		assertSame(user, CLib.UserLookup(user.UserHandle));
		assertSame(user, CLib.UserLookupbyUsername(GATEWAY));
		assertTrue(user.is_login);
		// The same device is found both by its numeric id and by the user handle.
		DevInfo dev = CLib.DevLookup(200000000001L);
		assertNotNull(dev);
		assertSame(dev, CLib.DevLookup(user.UserHandle));
		// objs holds the slaves and the equipment together, so its length is the sum of both
		// counts.
		assertEquals(dev.num_slave + dev.num_equipment, dev.objs.length);
		Obj camera = dev.objs[1];
		assertSame(camera, CLib.ObjLookupByHandle(camera.handle));
		assertSame(dev, CLib.DevLookupbyObjectHandle(camera.handle));
		assertSame(user, CLib.UserLookupbyObjectHandle(camera.handle));
		assertNotNull(equipment(dev, "TV"));

		// the offline camera logs in too, but answers 2
		UserInfo garage = login("200000000004", "000000");
		assertTrue(got(2));
		assertFalse(CLib.DevLookup(garage.UserHandle).is_online);
	}

	@Test
	public void loginRefusals() {
		UserInfo wrong = login(GATEWAY, "654321");
		// A wrong password gives event 11 as the first event, last_err 3 and no login; the handle
		// is then logged out before the next attempts.
		assertEquals(11, events.get(0)[0]);
		assertEquals(3, wrong.last_err);
		assertFalse(wrong.is_login);
		CLib.ClUserLogout(wrong.UserHandle);

		UserInfo unknown = login("123456789012", "123456");
		// An unknown 12-digit name gives last_err 1 and an unregistered phone number gives 4. An
		// empty name is refused at the call itself with RS_INVALID_PARAM.
		assertEquals(1, unknown.last_err);
		UserInfo phone = login("13911112222", "123456");
		assertEquals("not registered", 4, phone.last_err);
		assertEquals(CLib.RS_INVALID_PARAM, CLib.ClUserLogin(new UserInfo(), "", "x", 1));
	}

	@Test
	public void areaChangesShowInNextLookup() {
		UserInfo user = login(GATEWAY, "123456");
		DevInfo dev = CLib.DevLookup(user.UserHandle);
		Equipment tv = equipment(dev, "TV");
		int areas = dev.areas.length;

		// Adds area Study holding the TV; events 701 and 4 follow, and the TV's area_handle then
		// points at the new area.
		CLib.ClAreaAdd(user.UserHandle, 0, "Study", (byte) 0, (byte) 1, new int[] { tv.handle });
		idle();
		assertTrue(got(701) && got(4));
		assertEquals(areas + 1, CLib.DevLookup(user.UserHandle).areas.length);
		Area study = CLib.getAreaByHandle(dev.handle, tv.area_handle);
		assertEquals("Study", study.area_name);
		assertEquals(1, study.items.length);
		// Counts how often the TV's handle appears across all areas; exactly one means no other
		// area still lists it.
		int inAreas = 0;
		for (Area a : dev.areas) {
			for (int h : a.items)
				inAreas += h == tv.handle ? 1 : 0;
		}
		assertEquals("an equipment sits in one area", 1, inAreas);

		// A blank name gives event 702 and leaves the count unchanged. dev is the object fetched
		// before the add, so its areas array is seen changing in place.
		CLib.ClAreaAdd(user.UserHandle, 0, " ", (byte) 0, (byte) 0, null);
		idle();
		assertTrue(got(702));
		assertEquals(areas + 1, dev.areas.length);

		// Deleting the area gives event 703 and sets the TV's area_handle back to 0.
		CLib.ClAreaDel(study.area_handle);
		idle();
		assertTrue(got(703));
		assertEquals(areas, dev.areas.length);
		assertEquals(0, tv.area_handle);
	}

	@Test
	public void keysAddRenameDelete() {
		UserInfo user = login(GATEWAY, "123456");
		Equipment tv = equipment(CLib.DevLookup(user.UserHandle), "TV");
		int keys = tv.key_count;
		android.content.Context context = RuntimeEnvironment.getApplication();

		// Adds a Mute key and sends it before it is learned; the add brings event 620 and the send
		// brings 627.
		CLib.EqAddKey(context, tv.handle, Key.KEY_ID_TV_MUTE, "Mute");
		CLib.onClickCtrl(context, tv.handle, Key.KEY_ID_TV_MUTE);
		idle();
		assertTrue(got(620));
		assertTrue("a key not learned yet cannot be sent", got(627));
		// A fresh lookup has a key array one longer, with the new key at index keys.
		Equipment again = (Equipment) CLib.ObjLookupByHandle(tv.handle);
		assertEquals(keys + 1, again.key.length);

		// Renaming to Quiet and then to an empty name brings events 624 and 625, and the key keeps
		// the name Quiet.
		CLib.EqModNameKey(context, tv.handle, Key.KEY_ID_TV_MUTE, "Quiet");
		CLib.EqModNameKey(context, tv.handle, Key.KEY_ID_TV_MUTE, "");
		idle();
		assertTrue(got(624) && got(625));
		assertEquals("Quiet", again.key[keys].name);

		// Deleting the key brings tv.key back to its first length; deleting and then sending the
		// power key brings events 622 and 626.
		CLib.EqDelKey(context, tv.handle, Key.KEY_ID_TV_MUTE);
		CLib.onClickCtrl(context, tv.handle, Key.KEY_ID_TV_POWER);
		idle();
		assertTrue(got(622) && got(626));
		assertEquals(keys, tv.key.length);
	}

	@Test
	public void phoneRegistrationAndDevices() {
		String phone = "13600000001";
		CLib.ClUserRegister(phone, 1);
		CLib.ClUserRegister("13800138000", 1);
		idle();
		assertTrue(got(12));
		assertTrue("already registered", got(24));
		// The six-digit code is read from the first CLibStub log line, written for the new number;
		// the second registration gets event 24 instead.
		Matcher m = Pattern.compile("code is (\\d{6})").matcher(
				ShadowLog.getLogsForTag("CLibStub").get(0).msg);
		assertTrue("the SMS code is logged", m.find());
		String code = m.group(1);

		// Sends a code that surely differs from the logged one (111111 when the code is 000000,
		// otherwise 000000), which gives event 17; the real code gives 16.
		CLib.ClUserSendVcode(phone, "secret", code.equals("000000") ? "111111" : "000000", 1);
		idle();
		assertTrue(got(17));
		CLib.ClUserSendVcode(phone, "secret", code, 1);
		idle();
		assertTrue(got(16));

		UserInfo user = login(phone, "secret");
		assertTrue(user.is_phone_user && user.is_login);
		assertEquals(0, user.num_dev);
		// ClUserAddDev answers in its OperResult: RS_NOT_FOUND for an unknown device,
		// RS_ERR_PASSWORD for a wrong password, and RS_OK with the new device handle in int_out.
		assertEquals(CLib.RS_NOT_FOUND, CLib.ClUserAddDev(user.UserHandle, "999999999999", "888888").ret);
		assertEquals(CLib.RS_ERR_PASSWORD, CLib.ClUserAddDev(user.UserHandle, "200000000002", "1").ret);
		OperResult added = CLib.ClUserAddDev(user.UserHandle, "200000000002", "888888");
		assertEquals(CLib.RS_OK, added.ret);
		assertSame(user, CLib.UserLookupbyDeviceHandle(added.int_out));
		assertEquals(1, user.num_dev);
		assertTrue(CLib.ClUserSamePassword(user.UserHandle, "secret"));
	}

	@Test
	public void deviceRefusals() {
		UserInfo user = login(GATEWAY, "123456");
		DevInfo dev = CLib.DevLookup(user.UserHandle);
		Slave infrared = null;
		// Scans the slave range of objs, idx_slave through idx_slave + num_slave − 1, and keeps
		// the last unbound slave.
		for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
			if (dev.objs[i].status == Obj.BMS_UNBIND)
				infrared = (Slave) dev.objs[i];
		}
		// A wrong bind password leaves the slave in BMS_BINDING with bind_error 1; the right one
		// brings it to BMS_BIND_ONLINE.
		CLib.ClSlaveBind(infrared.handle, "wrong");
		idle();
		assertEquals(Obj.BMS_BINDING, infrared.status);
		assertEquals(1, infrared.bind_error);
		CLib.ClSlaveBind(infrared.handle, "123456");
		idle();
		assertEquals(Obj.BMS_BIND_ONLINE, infrared.status);

		// After five adds the last event is 10 with error 40, and phone_list holds 5 numbers.
		for (int i = 0; i < 5; i++)
			CLib.ClUserAddAlarmPhone(dev.handle, "1390000000" + i);
		idle();
		assertEquals(10, events.get(events.size() - 1)[0]);
		assertEquals("more phones than the device keeps", 40, events.get(events.size() - 1)[2]);
		assertEquals(5, dev.phone_list.length);

		// An unknown scene handle returns RS_NOT_FOUND, and showRSErro shows that code's string as
		// a toast.
		assertEquals(CLib.RS_NOT_FOUND, CLib.ClSceneExec(12345));
		CLib.showRSErro(RuntimeEnvironment.getApplication(), CLib.RS_NOT_FOUND);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rs_err_not_found),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timersAndWeather() {
		UserInfo user = login(GATEWAY, "123456");
		// Login alone brings event 30 and a reading for Shenzhen.
		assertTrue("weather follows the login", got(30));
		assertEquals("Shenzhen", CLib.ClEnvMonitorGetInfo(user.UserHandle).city);
		// After the unknown city and then Beijing are set, events 32 and 31 both arrive and the
		// temperature reads 8.
		CLib.ClEnvSetCity(user.UserHandle, "Atlantis");
		CLib.ClEnvSetCity(user.UserHandle, "Beijing");
		idle();
		assertTrue(got(32) && got(31));
		assertEquals("8", CLib.ClEnvMonitorGetInfo(user.UserHandle).temperature);

		DevInfo dev = CLib.DevLookup(user.UserHandle);
		// objs[2] is used as the plug: the timer set on it is read back as the only one, and after
		// the set and the delete, events 403 and 405 arrive and no timer is left.
		int plug = dev.objs[2].handle;
		PlugTimer timer = new PlugTimer();
		timer.name = "Night";
		timer.hour = 22;
		assertEquals(CLib.RS_OK, CLib.ClPlugTimerSet(plug, timer, PlugTimer.getZone()));
		assertEquals(1, CLib.ClPlugGetInfo(plug, PlugTimer.getZone()).timer.length);
		CLib.ClPlugTimerDel(plug, timer.id);
		idle();
		assertTrue(got(403) && got(405));
		assertEquals(0, CLib.ClPlugGetInfo(plug, PlugTimer.getZone()).timer.length);

		// A timer added to the first scene brings events 810 and 801 and shows up on a fresh scene
		// lookup.
		Scene scene = CLib.SceneListLookup(dev.handle)[0];
		Timer t = new Timer();
		t.name = "Morning";
		CLib.ClSceneTimerAdd(t, scene.scene_handle);
		idle();
		assertTrue(got(810) && got(801));
		assertEquals(1, CLib.SceneListLookup(dev.handle)[0].timer.length);
	}
}
