/*
 * Robolectric tests of binding phones to the gateway, each starting from a login whose DevInfo is
 * kept. Screens are opened with the extras they expect, driven by clicks, and checked through
 * toasts, dialogs, the intents they start and the bound-phone and request lists read back through
 * CLib. bindThisPhone walks tip, apply and tab-host intent in order and leaves this phone bound,
 * so tests that need an existing bound phone call it first. The request list is found already
 * holding a request from "Grandma" on "Phone X", which the tab and detail tests approve or reject.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.clickDialog;
import static com.galmevo.smarthome.Host.dialog;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.BindPhone;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Binding phones to the gateway: the tip, the request, the three tabs and the one-time prompt. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
	/**
	 * Login result; its handle and login_type are checked against, and its handle goes in every
	 * screen's extras.
	 */
	private DevInfo dev;

	/**
	 * Runs before each test, so every test starts from its own login.
	 */
	@Before
	public void login() {
		dev = startAndLogin();
	}

	/** This phone asks from the tip screen; the gateway binds no phone yet, so it is bound at once. */
	private void bindThisPhone() {
		// Opened as for a normal login, one in which this phone is not bound.
		BindPhoneTipActivity tip = open(BindPhoneTipActivity.class,
				extras("handle", dev.handle, "login_type", DevInfo.LT_NORMAL));
		tip.findViewById(R.id.button_apply).performClick();
		Intent next = shadowOf(tip).getNextStartedActivity();
		assertEquals(BindPhoneApplytActivity.class.getName(), next.getComponent().getClassName());
		// The tip starts the apply screen with is_login set and closes itself.
		assertTrue(next.getBooleanExtra("is_login", false));
		assertTrue(tip.isFinishing());

		// The apply screen gets the tip's own extras, so handle and is_login carry over.
		BindPhoneApplytActivity apply = open(BindPhoneApplytActivity.class, next.getExtras());
		((EditText) apply.findViewById(R.id.editText_ph_name)).setText("My-phone");
		((EditText) apply.findViewById(R.id.editText_bind_dec)).setText("Mine");
		apply.findViewById(R.id.button_apply).performClick();
		idle(1);
		// With no phone bound yet the request succeeds at once: a success toast, then the tab host
		// for the same handle.
		assertEquals(text(R.string.bind_succe), toast());
		next = shadowOf(apply).getNextStartedActivity();
		assertEquals(BindPhoneTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(dev.handle, next.getIntExtra("handle", 0));
		assertTrue(apply.isFinishing());
		// The extra idle lets the relogin after binding run before callers read the login type.
		idle(1);
	}

	@Test
	public void tipApplyBindsAndRelogsIn() {
		assertEquals(DevInfo.LT_NORMAL, dev.login_type);
		bindThisPhone();
		// The relogin after binding finds this phone bound.
		assertEquals(DevInfo.LT_BIND, CLib.DevLookup(dev.handle).login_type);
		BindPhone bound = CLib.ClUserGetBindPhoneList(dev.handle);
		// Exactly one bound phone, carrying the name and message typed on the apply screen.
		assertEquals(1, bound.items.length);
		assertEquals("My-phone", bound.items[0].bind_name);
		assertEquals("Mine", bound.items[0].bind_message);
	}

	@Test
	public void requestWhileAnotherPhoneIsBoundWaits() {
		bindThisPhone();
		// With a phone bound already, a request waits for that phone's answer.
		BindPhoneApplytActivity apply = open(BindPhoneApplytActivity.class,
				extras("handle", dev.handle, "login_type", DevInfo.LT_UNBIND, "is_login", true));
		((EditText) apply.findViewById(R.id.editText_ph_name)).setText("Tablet");
		apply.findViewById(R.id.button_apply).performClick();
		idle(1);
		// The request is not granted at once; a dialog says to wait, and OK closes the apply
		// screen.
		assertNotNull(findText(dialog(), text(R.string.bind_wait_respons)));
		clickDialog(text(R.string.common_ok));
		assertTrue(apply.isFinishing());
		// The new request sits at index 1, after a request already in the list at index 0.
		assertEquals("Tablet", CLib.ClUserGetBindPhoneRequestList(dev.handle).items[1].bind_name);
	}

	@Test
	public void emptyNameOrMissingPhoneIdRefused() {
		BindPhoneApplytActivity apply = open(BindPhoneApplytActivity.class,
				extras("handle", dev.handle, "login_type", DevInfo.LT_NORMAL, "is_login", true));
		((EditText) apply.findViewById(R.id.editText_ph_name)).setText("");
		apply.findViewById(R.id.button_apply).performClick();
		idle(1);
		// An empty name is refused before any request; the bound list stays null, which is how the
		// library reports no bound phone.
		assertEquals(text(R.string.common_null_name), toast());
		assertNull(CLib.ClUserGetBindPhoneList(dev.handle).items);

		// without this phone's id file on storage, no request can be made, and that is said
		new File(Environment.getExternalStorageDirectory(), "ihome_p_uuid.txt").delete();
		((EditText) apply.findViewById(R.id.editText_ph_name)).setText("My-phone");
		apply.findViewById(R.id.button_apply).performClick();
		idle(1);
		assertEquals(text(R.string.err_file_does_not_exist), toast());
		assertNull(CLib.ClUserGetBindPhoneList(dev.handle).items);
	}

	@Test
	public void tabsSetRequestsAndBoundList() {
		bindThisPhone();
		// Each tab is a child activity that gets the host's extras.
		android.os.Bundle tab = extras("handle", dev.handle, "ShowTitle", false);

		BindPhoneSetActivity set = open(BindPhoneSetActivity.class, tab);
		idle(1);
		CheckBox allow = set.findViewById(R.id.login_set_checkBox);
		// Allowing normal logins starts ticked; one click turns allow_normal off in the library
		// and toasts success.
		assertTrue(allow.isChecked());
		allow.performClick();
		idle(1);
		assertEquals(text(R.string.common_success), toast());
		assertFalse(CLib.ClUserGetBindPhoneList(dev.handle).allow_normal);

		BindPhoneApplyListActivity requests = open(BindPhoneApplyListActivity.class, tab);
		idle(1);
		ListView list = requests.findViewById(R.id.list);
		List<View> rows = layoutRows(list);
		// One pending request, with its name in the first text and its phone model in the second.
		assertEquals(1, rows.size());
		assertEquals("Grandma", ((TextView) rows.get(0).findViewById(R.id.txt_list_defualt_desp1)).getText().toString());
		assertEquals("Phone X", ((TextView) rows.get(0).findViewById(R.id.txt_list_defualt_desp2)).getText().toString());
		// The row's button approves: the request leaves this list and shows up as the second bound
		// phone below.
		rows.get(0).findViewById(R.id.btn_defaut_butt).performClick();
		idle(1);
		assertEquals(text(R.string.common_success), toast());
		assertEquals(0, layoutRows(list).size());

		BindPhoneListActivity bound = open(BindPhoneListActivity.class, tab);
		idle(1);
		rows = layoutRows((ListView) bound.findViewById(R.id.list));
		// Two bound phones: this one from bindThisPhone, then Grandma, whose message row includes
		// her number.
		assertEquals(2, rows.size());
		assertEquals("Grandma", ((TextView) rows.get(1).findViewById(R.id.tv_liststyle_bind_modle)).getText().toString());
		assertTrue(((TextView) rows.get(1).findViewById(R.id.tv_liststyle_bind_mesg)).getText().toString().contains("13700000001"));
	}

	@Test
	public void requestDetailRejects() {
		BindPhoneApplyListActivity requests = open(BindPhoneApplyListActivity.class,
				extras("handle", dev.handle, "ShowTitle", false));
		idle(1);
		// Tapping a request row opens its detail screen.
		layoutRows((ListView) requests.findViewById(R.id.list)).get(0).performClick();
		Intent next = shadowOf(requests).getNextStartedActivity();
		assertEquals(BindPhoneInforActivity.class.getName(), next.getComponent().getClassName());

		BindPhoneInforActivity info = open(BindPhoneInforActivity.class, next.getExtras());
		assertEquals("Grandma", ((TextView) info.findViewById(R.id.text_phone_name)).getText().toString());
		assertEquals("Phone X", ((TextView) info.findViewById(R.id.text_phone_modle)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.text_mesg)).getText().toString().endsWith("Please let me in"));
		// Rejecting removes the request and binds nothing; no phone was bound in this test, so
		// both lists read back null.
		info.findViewById(R.id.button_reject).performClick();
		idle(1);
		assertEquals(text(R.string.common_success), toast());
		assertTrue(info.isFinishing());
		assertNull(CLib.ClUserGetBindPhoneRequestList(dev.handle).items);
		assertNull(CLib.ClUserGetBindPhoneList(dev.handle).items);
	}

	@Test
	public void bindPromptOnceOpensRequestTab() {
		bindThisPhone();
		DevInfo bound = CLib.DevLookup(dev.handle);
		// A bound login asks for the requests; event 20 brings the prompt.
		MainPageActivity main = open(MainPageActivity.class, extras("handle", bound.handle));
		idle(1);
		View prompt = dialog();
		// The prompt's text is bind_resave_tip with "XX" replaced by the request count 1, followed
		// by the request tab's title.
		assertNotNull(findText(prompt, text(R.string.bind_resave_tip).replace("XX", "1") + text(R.string.bind_phone_apply)));
		// Look opens the tab host with view_apply set.
		clickDialog(text(R.string.common_look));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BindPhoneTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("view_apply", false));

		BindPhoneTabActivity tabs = open(BindPhoneTabActivity.class, next.getExtras());
		// The host starts on the request tab, whose tag is that tab's title string.
		assertEquals(text(R.string.bind_phone_apply), tabs.tabHost.getCurrentTabTag());

		// Only once: the next request list brings no prompt that opens the tab (the main page's own
		// notice, with just OK, still shows).
		open(MainPageActivity.class, extras("handle", bound.handle));
		idle(1);
		// On the second open no dialog offers Look, so the prompt that opens the tab came only
		// once.
		assertNull(findText(dialog(), text(R.string.common_look)));
	}
}
