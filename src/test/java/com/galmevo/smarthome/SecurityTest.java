/*
 * Tests the alarm and security screens in Robolectric for the logged-in device, opening each
 * screen with a handle extra and, for a single alarm, an eq_handle extra. After a tap and usually
 * one idle second, each test reads the equipment back through CLib.ObjLookupByHandle, or the
 * device through CLib.DevLookup. It then checks the stored alarm_info or phone list along with the
 * screen and its toast. Most tests use the "Front door" alarm. The device starts with one alarm
 * phone, 13912345678, which the link, refusal and management tests all meet. addPhone drives the
 * add-phone dialog shared by the link and phone-management screens.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.clickDialog;
import static com.galmevo.smarthome.Host.dialog;
import static com.galmevo.smarthome.Host.eq;
import static com.galmevo.smarthome.Host.extras;
import static com.galmevo.smarthome.Host.findText;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.layoutRows;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.AlarmInfo;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Security: the management entry, one alarm's settings, alarm phones, linked scene, sound-light. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private DevInfo dev;

	@Before
	public void login() {
		// The device info gives both the handle and the scene list used in linkSceneSetAndClear.
		dev = startAndLogin();
	}

	@Test
	public void manageOpensPhonesAndLog() {
		SecurityManageActivity manage = open(SecurityManageActivity.class, extras("handle", dev.handle));
		manage.findViewById(R.id.button_bind_phone_num).performClick();
		Intent next = shadowOf(manage).getNextStartedActivity();
		assertEquals(AlarmPhoneManagementActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(dev.handle, next.getIntExtra("handle", 0));
		manage.findViewById(R.id.button_safe_log).performClick();
		next = shadowOf(manage).getNextStartedActivity();
		assertEquals(AlarmLogDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(dev.handle, next.getIntExtra("handle", 0));
	}

	@Test
	public void controlSwitchesMessageAndLinks() {
		Equipment door = eq(dev, "Front door");
		SecurityControlActivity control = open(SecurityControlActivity.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		CheckBox push = control.findViewById(R.id.check_safe_pushswitch);
		CheckBox sms = control.findViewById(R.id.check_safe_slipswitch);
		assertTrue(push.isChecked());
		assertFalse(sms.isChecked());
		sms.performClick();
		idle(1);
		assertTrue(((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.sms_enable);
		assertEquals(text(R.string.common_success), toast());
		push.performClick();
		idle(1);
		AlarmInfo alarm = ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info;
		assertFalse(alarm.push_enable);
		// Turning push off also unticks the SMS box, though SMS was switched on a moment before.
		assertFalse(sms.isChecked());

		((EditText) control.findViewById(R.id.edit_sms)).setText("Door-open!");
		control.findViewById(R.id.RelativeLayout_pagestylesafe_sms_save).performClick();
		idle(1);
		assertEquals("Door-open!", ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.alarm_msg);

		// Each of these three entries only starts its screen. getNextStartedActivity takes
		// recorded intents off one at a time, so each assertion sees the intent of the click just
		// before it.
		control.findViewById(R.id.btn_link_number).performClick();
		assertEquals(SecurityLinkPhoneNum.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
		control.findViewById(R.id.RelativeLayout_pagestylesafe_children_page).performClick();
		assertEquals(SecurityLinkScene.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
		control.findViewById(R.id.RelativeLayout_pagestylesafe_child_linkscene).performClick();
		assertEquals(SecuritySLListActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
	}

	/** Types text into the add-phone dialog that the title's add button opens, and confirms. */
	private static void addPhone(Activity screen, String phone) {
		screen.findViewById(R.id.Button_custom_title_btn1).performClick();
		((EditText) dialog().findViewById(R.id.EditText_input_alarm_phone)).setText(phone);
		// OK is found by its label in the dialog. One idle second follows, so the add has finished
		// before the caller checks the toast or the list.
		clickDialog(text(R.string.common_ok));
		idle(1);
	}

	@Test
	public void linkPhonesTickAndAdd() {
		Equipment door = eq(dev, "Front door");
		SecurityLinkPhoneNum link = open(SecurityLinkPhoneNum.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		ListView list = link.findViewById(R.id.list);
		List<View> rows = layoutRows(list);
		// The single row is the device's existing alarm phone, not yet linked to this alarm.
		assertEquals(1, rows.size());
		CheckBox tick = rows.get(0).findViewById(R.id.check_box);
		assertFalse(tick.isChecked());
		tick.performClick();
		idle(1);
		assertEquals(text(R.string.common_success), toast());
		AlarmInfo alarm = ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info;
		assertEquals(1, alarm.phone_num);
		// Ticking links the phone: the alarm's phone count becomes 1 and the number is stored
		// first in phone_list.
		assertEquals("13912345678", alarm.phone_list[0]);

		addPhone(link, "13700000002");
		assertEquals(text(R.string.common_success), toast());
		rows = layoutRows(list);
		assertEquals(2, rows.size());
		assertEquals("13700000002", ((TextView) rows.get(1).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		// After the list is rebuilt with the added phone, the row ticked earlier is still ticked.
		assertTrue(((CheckBox) rows.get(0).findViewById(R.id.check_box)).isChecked());
	}

	@Test
	public void phoneRefusals() {
		SecurityLinkPhoneNum link = open(SecurityLinkPhoneNum.class,
				extras("handle", dev.handle, "eq_handle", eq(dev, "Front door").handle));
		// An empty entry and a five-digit one get the same input error, and the existing number is
		// refused as a duplicate, so the device still has one phone.
		addPhone(link, "");
		assertEquals(text(R.string.err_input_phone_err), toast());
		addPhone(link, "12345");
		assertEquals(text(R.string.err_input_phone_err), toast());
		addPhone(link, "13912345678");
		assertEquals(text(R.string.alarm_same_phone), toast());
		assertEquals(1, CLib.DevLookup(dev.handle).phone_list.length);

		AlarmPhoneManagementActivity manage = open(AlarmPhoneManagementActivity.class, extras("handle", dev.handle));
		// The management screen rejects letters too. Four more numbers bring the device to five
		// phones, and a sixth is refused with err_alarm_phone_exceed, leaving the count at 5.
		addPhone(manage, "abc");
		assertEquals(text(R.string.err_input_phone_err), toast());
		for (int i = 1; i <= 4; i++)
			addPhone(manage, "1370000000" + i);
		assertEquals(5, CLib.DevLookup(dev.handle).phone_list.length);
		addPhone(manage, "13700000009");
		assertEquals(text(R.string.err_alarm_phone_exceed), toast());
		assertEquals(5, CLib.DevLookup(dev.handle).phone_list.length);
	}

	@Test
	public void phoneManagementAddsAndDeletes() {
		AlarmPhoneManagementActivity manage = open(AlarmPhoneManagementActivity.class, extras("handle", dev.handle));
		idle(1);
		ListView list = manage.findViewById(R.id.list);
		assertEquals(1, layoutRows(list).size());
		addPhone(manage, "13700000002");
		List<View> rows = layoutRows(list);
		assertEquals(2, rows.size());
		assertEquals("13700000002", ((TextView) rows.get(1).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());

		rows.get(0).findViewById(R.id.img_item_choose).performClick();
		// The delete dialog's text is info_delete_alarm_phone with its X replaced by the number in
		// that row.
		assertNotNull(findText(dialog(), text(R.string.info_delete_alarm_phone).replace("X", "13912345678")));
		clickDialog(text(R.string.common_ok));
		idle(1);
		rows = layoutRows(list);
		assertEquals(1, rows.size());
		assertEquals("13700000002", ((TextView) rows.get(0).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		// Deleting here removes the phone from the device, not only from the list.
		assertEquals(1, CLib.DevLookup(dev.handle).phone_list.length);
	}

	@Test
	public void linkSceneSetAndClear() {
		Equipment door = eq(dev, "Front door");
		SecurityLinkScene link = open(SecurityLinkScene.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		ListView list = link.findViewById(R.id.list);
		List<View> rows = layoutRows(list);
		// The rows are the device's two scenes, with "Leave home" second. Ticking it stores that
		// scene's handle, dev.scenes[1].scene_handle, in the alarm.
		assertEquals(2, rows.size());
		assertEquals("Leave home", ((TextView) rows.get(1).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		((CheckBox) rows.get(1).findViewById(R.id.check_box)).performClick();
		idle(1);
		assertEquals(text(R.string.common_success), toast());
		assertEquals(dev.scenes[1].scene_handle, ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.scene);
		rows = layoutRows(list);
		assertTrue(((CheckBox) rows.get(1).findViewById(R.id.check_box)).isChecked());

		SecurityControlActivity control = open(SecurityControlActivity.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		// The control screen shows the linked scene's name inside 【】 brackets.
		assertEquals("【Leave home】", ((TextView) control.findViewById(R.id.text_linkd_scene)).getText().toString());

		((CheckBox) rows.get(1).findViewById(R.id.check_box)).performClick();
		idle(1);
		assertEquals(0, ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.scene);
	}

	@Test
	public void soundLightSwitchAndBind() {
		Equipment door = eq(dev, "Front door");
		Equipment siren = eq(dev, "Siren");
		SecuritySLListActivity sl = open(SecuritySLListActivity.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		ListView list = sl.findViewById(R.id.lv_timer_list);
		// The bound-siren list stays hidden until the sound-light switch is on. Turning it on
		// stores soundline_on as 1.
		assertEquals(View.GONE, list.getVisibility());
		((CheckBox) sl.findViewById(R.id.check_box)).performClick();
		idle(1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.soundline_on);
		List<View> rows = layoutRows(list);
		assertEquals(1, rows.size());
		assertEquals("Siren", ((TextView) rows.get(0).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		((CheckBox) rows.get(0).findViewById(R.id.check_box)).performClick();
		idle(1);
		AlarmInfo alarm = ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info;
		assertEquals(1, alarm.soundline_num);
		// Ticking the siren stores its handle first in soundline with a count of 1, and its row
		// reads as ticked after the list is rebuilt.
		assertEquals(siren.handle, alarm.soundline[0]);
		assertTrue(((CheckBox) layoutRows(list).get(0).findViewById(R.id.check_box)).isChecked());
	}

	@Test
	public void unlearnedAlarmGetsItsKeyAndLearns() {
		com.ixnezo.clib.EquipmentAddInfo add = new com.ixnezo.clib.EquipmentAddInfo();
		add.name = "Window";
		// New equipment added straight through CLib with dev_type 2. It starts with isLearned
		// false.
		add.dev_type = 2;
		CLib.ClEqAdd(dev.handle, add);
		idle(1);
		Equipment window = eq(CLib.DevLookup(dev.handle), "Window");
		assertFalse(window.alarm_info.isLearned);
		SecurityControlActivity control = open(SecurityControlActivity.class,
				extras("handle", dev.handle, "eq_handle", window.handle));
		idle(1);
		// For unlearned equipment the learn button reads eq_security_code_learn. By the time the
		// screen has opened and idled, the equipment has one key carrying its name.
		assertEquals(text(R.string.eq_security_code_learn), ((TextView) control.findViewById(R.id.btn_learn)).getText().toString());
		com.ixnezo.clib.Key[] keys = ((Equipment) CLib.ObjLookupByHandle(window.handle)).key;
		assertEquals(1, keys.length);
		assertEquals(1073741825, keys[0].key_id);
		assertEquals("Window", keys[0].name);
		control.findViewById(R.id.btn_learn).performClick();
		Intent learn = shadowOf(control).getNextStartedActivity();
		assertEquals(EquipLearnActivity.class.getName(), learn.getComponent().getClassName());
		// The learning screen is started with that key's id and the equipment's handle.
		assertEquals(1073741825, learn.getIntExtra("key_id", 0));
		assertEquals(window.handle, learn.getIntExtra("eq_handle", 0));
	}

	@Test
	public void blankAlarmMessageRefused() {
		Equipment door = eq(dev, "Front door");
		SecurityControlActivity control = open(SecurityControlActivity.class,
				extras("handle", dev.handle, "eq_handle", door.handle));
		((EditText) control.findViewById(R.id.edit_sms)).setText("");
		control.findViewById(R.id.RelativeLayout_pagestylesafe_sms_save).performClick();
		idle(1);
		assertEquals(text(R.string.alarm_null_msg), toast());
		// A blank message is refused with alarm_null_msg, and the stored message keeps its earlier
		// value "Front door".
		assertEquals("Front door", ((Equipment) CLib.ObjLookupByHandle(door.handle)).alarm_info.alarm_msg);
	}
}
