/*
 * Opens a plug's page with Host.openPlug and checks its readings, the on, off and clear buttons
 * and the next-timer summary, letting simulated time pass with idle. Results are read both from
 * the page's text views and from CLib.ClPlugGetInfo, and CLib.ClPlugTimerSet changes timers behind
 * the page to see the summary follow. A last test logs in as the gateway and checks its slaves
 * grouped by area.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.next;
import static com.galmevo.smarthome.Host.openPlug;
import static com.galmevo.smarthome.Host.recordEvents;
import static com.galmevo.smarthome.Host.start;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.PlugInfo;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The plug page of a plug logged in by serial number, and a gateway's slaves by area. */
@RunWith(RobolectricTestRunner.class)
public class PlugTest {
	@Before
	public void startService() throws Exception {
		// Only start() runs before each test; each test logs in through openPlug or by itself.
		start();
	}

	@Test
	public void plugPageSwitchesAndCountsWithVibration() {
		PlugInforActivity page = openPlug();
		// Starting readings: 220 V, total 12.3 kWh, section 0.6, plug at rest and no timer.
		assertEquals("Bedside plug", page.text_title.getText().toString());
		assertEquals("220V", text(page, R.id.tv_voltage_num));
		assertEquals("12.3" + text(R.string.plug_kwh), text(page, R.id.tv_total_power));
		assertEquals("0.6", text(page, R.id.tv_pero_power));
		assertEquals(text(R.string.plug_rest), text(page, R.id.plug_statu_tip));
		assertEquals(text(R.string.plug_null_timer), text(page, R.id.tv_timer_info));

		Vibrator vibrator = (Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE);
		// Pressing on vibrates for 100 ms at once, while the state text changes only after a
		// second of idling.
		page.findViewById(R.id.btn_plug_on).performClick();
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		idle(1);
		assertEquals(text(R.string.plug_work), text(page, R.id.plug_statu_tip));
		// 0.5 A at 220 V gives the 110 W that the hour below counts.
		assertEquals("0.5A", text(page, R.id.tv_current_num));
		// the page is answered every 5 s, and 110 W for an hour counts 0.11 kWh
		List<Integer> events = recordEvents();
		// Recording starts before the hour runs: 3600 s at one answer every 5 s gives 720 events
		// of type 401, and at least 700 are required, leaving some slack.
		idle(3600);
		assertTrue(events.toString(), Collections.frequency(events, 401) >= 700);
		PlugInfo plug = CLib.ClPlugGetInfo(page.getIntent().getIntExtra("handle", 0), 0);
		// The hour adds 11 to both counters, which start at 12345 for the total and 678 for the
		// section.
		assertEquals(12345 + 11, plug.electric_total);
		assertEquals(678 + 11, plug.electric_section);

		page.findViewById(R.id.btn_plug_off).performClick();
		idle(1);
		assertEquals(text(R.string.plug_rest), text(page, R.id.plug_statu_tip));
		assertEquals("0.0A", text(page, R.id.tv_current_num));

		// Clearing resets only the section: its reading becomes 0.0 and its time text ends with
		// the begin word, while the total still shows 12.3.
		page.findViewById(R.id.btn_clean).performClick();
		idle(1);
		assertEquals("0.0", text(page, R.id.tv_pero_power));
		assertTrue(text(page, R.id.tv_pero_time).endsWith(text(R.string.plug_begin)));
		assertEquals("12.3" + text(R.string.plug_kwh), text(page, R.id.tv_total_power));

		page.findViewById(R.id.btn_plug_timer).performClick();
		// The timer button starts the timer list with the same slave handle the page was opened
		// with.
		Intent it = shadowOf(page).getNextStartedActivity();
		assertEquals(PlugTimerListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(page.getIntent().getIntExtra("handle", 0), it.getIntExtra("handle", -1));
	}

	@Test
	public void nextTimerFollowsTheEnabledTimers() {
		PlugInforActivity page = openPlug();
		int slave = page.getIntent().getIntExtra("handle", 0);
		// every day, two hours from now, for an hour: the next action is turning on in 2 hours
		Calendar now = Calendar.getInstance();
		PlugTimer timer = new PlugTimer();
		timer.name = "Later";
		// Example: at 23:10 the hour becomes (23 + 2) % 24 = 1 and the minute 10, still two hours
		// ahead; week 0x7f sets all seven day bits.
		timer.hour = (now.get(Calendar.HOUR_OF_DAY) + 2) % 24;
		timer.minute = now.get(Calendar.MINUTE);
		timer.last = 60;
		timer.week = 0x7f;
		timer.enable = true;
		assertEquals(CLib.RS_OK, CLib.ClPlugTimerSet(slave, timer, PlugTimer.getZone()));
		idle(1);
		String next = text(page, R.id.tv_timer_info);
		String on = text(R.string.plug_to_next) + text(R.string.plug_on) + text(R.string.plug_need);
		// Either 120 or 119 minutes is accepted, because the minute may roll over between building
		// the timer and reading the page.
		assertTrue(next, next.equals(on + TimeUtils.durationFormat(page, 120, true))
				|| next.equals(on + TimeUtils.durationFormat(page, 119, true)));

		// With its only timer disabled, the summary switches to the closed text.
		timer.enable = false;
		assertEquals(CLib.RS_OK, CLib.ClPlugTimerSet(slave, timer, PlugTimer.getZone()));
		idle(1);
		assertEquals(text(R.string.plug_timer_closed), text(page, R.id.tv_timer_info));
	}

	@Test
	public void slaveListGroupsTheGatewaySlavesByArea() {
		UserInfo user = login("200000000001", "123456");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PlugtListActivity.class);
		// The list is opened with the gateway user's first device handle.
		it.putExtra("handle", user.dev[0].handle);
		PlugtListActivity list = Robolectric.buildActivity(PlugtListActivity.class, it).setup().get();
		ExpandableListView ex = (ExpandableListView) list.findViewById(R.id.ExpandableListView_page_plug_list);
		ExpandableListAdapter groups = ex.getExpandableListAdapter();
		// Two areas: Living room with no slaves and Bedroom with the Desk plug, and the Bedroom
		// group starts expanded.
		assertEquals(2, groups.getGroupCount());
		assertEquals("Living room", ((Area) groups.getGroup(0)).area_name);
		assertEquals(0, groups.getChildrenCount(0));
		assertEquals("Bedroom", ((Area) groups.getGroup(1)).area_name);
		assertEquals(1, groups.getChildrenCount(1));
		assertEquals("Desk plug", ((Slave) groups.getChild(1, 0)).name);
		assertTrue(ex.isGroupExpanded(1));
		// The child row is built through the adapter with no view to reuse, then tapped.
		View row = groups.getChildView(1, 0, true, null, ex);
		assertEquals("Desk plug", ((TextView) row.findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		// a tap opens the plug's timers
		row.findViewById(R.id.rel_list_defualt).performClick();
		// Tapping the desk plug starts VideoTimerListActivity with that slave's handle.
		assertEquals(((Slave) groups.getChild(1, 0)).handle, next(list, VideoTimerListActivity.class).getIntExtra("handle", 0));
	}
}
