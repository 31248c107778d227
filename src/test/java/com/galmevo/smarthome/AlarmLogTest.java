/*
 * Tests alarm logs for a device logged in by startAndLogin: the logs stored in SQLite under the
 * device's serial, the list screen grouped by equipment, and read versus unread colours. The push
 * tests let about a minute of queued work run with idle(61). A smoke alarm then shows as a dialog
 * while the app is in front, posts notification 123 when the process is reported as background,
 * and does nothing when that equipment's push switch is off. The last test sends event 503 through
 * CLib.handler directly to check that the notification's unread count grows.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.extras;
import static com.galmevo.smarthome.Host.findText;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.layoutRows;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.popup;
import static com.galmevo.smarthome.Host.recordEvents;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Alarm logs: stored at login, listed by equipment, read and unread, and the alarm push. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLogTest {
	/**
	 * The logged-in device. Its handle opens screens and its sn keys the stored logs.
	 */
	private DevInfo dev;
	private Context app;

	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		dev = startAndLogin();
	}

	/** Group titles, and for each shown log its name and message text colour. */
	private static List<TextView> shown(ExpandableListView list, int id) {
		// Keeps only the list rows that contain the view id. Group rows and log rows use different
		// ids, so this one helper serves both.
		List<TextView> found = new ArrayList<TextView>();
		for (View row : layoutRows(list)) {
			TextView t = row.findViewById(id);
			if (t != null)
				found.add(t);
		}
		return found;
	}

	@Test
	public void loginStoresLogsListedUnreadThenRead() {
		// The log the gateway holds arrived with the login and is stored, unread.
		List<AlarmMsg> stored = SQLiteHelper.getInstance().get_logs(app, dev.sn);
		// One log arrived with the login, and it is counted as unread on the device.
		assertEquals(1, stored.size());
		assertEquals(1, dev.unreadLogs);

		AlarmLogDetailListActivity log = open(AlarmLogDetailListActivity.class, extras("handle", dev.handle));
		ExpandableListView list = log.findViewById(R.id.ExpandableListView_page_camera_list);
		List<TextView> groups = shown(list, R.id.TextView_liststyle_exlist_group_title);
		assertEquals(1, groups.size());
		assertEquals("Front door", groups.get(0).getText().toString());
		List<TextView> msgs = shown(list, R.id.text_safepush_sms);
		assertEquals(1, msgs.size());
		assertEquals("Front door opened", msgs.get(0).getText().toString());
		// Unread logs are drawn in alarm_font and read logs in main_color.
		int unread = app.getResources().getColor(R.color.alarm_font);
		int read = app.getResources().getColor(R.color.main_color);
		assertEquals(unread, msgs.get(0).getCurrentTextColor());
		// Seen once, the log is stored as read.
		assertEquals(0, SQLiteHelper.getInstance().get_unread_logs(app, dev.sn));
		assertEquals(0, dev.unreadLogs);

		// Opened again, the same log now uses the read colour.
		log = open(AlarmLogDetailListActivity.class, extras("handle", dev.handle));
		list = log.findViewById(R.id.ExpandableListView_page_camera_list);
		assertEquals(read, shown(list, R.id.text_safepush_sms).get(0).getCurrentTextColor());
	}

	@Test
	public void foregroundPushShowsDialogAndStoresLog() {
		SecurityManageActivity screen = open(SecurityManageActivity.class, extras("handle", dev.handle));
		// Lets 61 seconds of queued work run, which is when the smoke alarm push arrives.
		idle(61);
		// The smoke alarm arrived as a push while the app was in front.
		View pushed = dialog();
		assertNotNull(findText(pushed, text(R.string.safe_detail_log_title)));
		assertEquals("Kitchen smoke", ((TextView) pushed.findViewById(R.id.text_safepush_name)).getText().toString());
		assertEquals("Smoke in the kitchen", ((TextView) pushed.findViewById(R.id.text_safepush_sms)).getText().toString());
		assertEquals(2, SQLiteHelper.getInstance().get_logs(app, dev.sn).size());
		// While the app is in front, no notification is posted.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123));

		// The log groups by equipment.
		screen.findViewById(R.id.button_safe_log).performClick();
		// Opens the log list with the extras from the intent that the log button started.
		AlarmLogDetailListActivity log = open(AlarmLogDetailListActivity.class,
				shadowOf(screen).getNextStartedActivity().getExtras());
		List<TextView> groups = shown((ExpandableListView) log.findViewById(R.id.ExpandableListView_page_camera_list),
				R.id.TextView_liststyle_exlist_group_title);
		// Two groups now: the door log from the login and the smoke log from the push.
		assertEquals(2, groups.size());
	}

	@Test
	public void noPushWhenTheEquipmentsPushIsOff() {
		SecurityControlActivity control = open(SecurityControlActivity.class,
				extras("handle", dev.handle, "eq_handle", eq(dev, "Kitchen smoke").handle));
		// Turns that equipment's push switch off before the alarm is due.
		control.findViewById(R.id.check_safe_pushswitch).performClick();
		idle(1);
		// Records the event numbers that arrive after this call, so the check below sees whether
		// the push event came.
		List<Integer> events = recordEvents();
		idle(61);
		// 503 is the push event, the same one the background test sends by hand.
		assertFalse(events.contains(503));
		assertNull(popup());
	}

	@Test
	public void backgroundPushPostsNotificationThatOpensLog() {
		// Reports the app's own process as background, so the push is posted as a notification
		// instead of a dialog.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
		proc.processName = app.getPackageName();
		proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		procs.add(proc);
		shadowOf(am).setProcesses(procs);
		idle(61);

		assertEquals(2, SQLiteHelper.getInstance().get_logs(app, dev.sn).size());
		// Both stored logs are unread on the device.
		assertEquals(2, CLib.DevLookup(dev.handle).unreadLogs);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		assertNotNull(n);
		assertEquals("Smoke in the kitchen", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification goes through BridgeActivity, which receives the target class
		// name and the handle as extras.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BridgeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(AlarmLogDetailListActivity.class.getName(), open.getStringExtra("class"));
		assertEquals(dev.handle, open.getIntExtra("handle", 0));

		BridgeActivity bridge = open(BridgeActivity.class, open.getExtras());
		// The bridge starts the named screen with the handle and finishes itself.
		Intent next = shadowOf(bridge).getNextStartedActivity();
		assertEquals(AlarmLogDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(dev.handle, next.getIntExtra("handle", 0));
		assertTrue(bridge.isFinishing());

		// the next push brings both logs again; a tap now opens the log with the new unread count
		int unread = open.getIntExtra("unread_logs", 0);
		// Called before the event is sent, with the device's handle and serial.
		CLib.ClUserSetNotifyExpect(dev.handle, dev.sn, 1);
		// Builds the message CLib.handler receives for a push: event 503 for the device's handle.
		Bundle event = new Bundle();
		event.putInt("event", 503);
		event.putInt("obj_handle", dev.handle);
		Message push = CLib.handler.obtainMessage();
		push.setData(event);
		push.sendToTarget();
		idle(1);
		n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		// Both logs come again with this push, so the count in the notification's intent rises by
		// 2.
		assertEquals(unread + 2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("unread_logs", 0));
	}
}
