/*
 * Checks SnTextWatcher on a serial-number field. Input made only of digits is spaced in groups of
 * four, and other input is left as typed. A watcher built with a Handler also sends it a message
 * on each edit, which this test uses to clear a password field. snField attaches a new watcher to
 * a new EditText for each test.
 */
package com.ixnezo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnTextWatcherTest {

	private static EditText snField(SnTextWatcher watcher) {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.addTextChangedListener(watcher);
		return edit;
	}

	@Test
	public void aSerialNumberIsShownInGroupsOfFour() {
		EditText edit = snField(new SnTextWatcher());
		edit.setText("123456789012");
		assertEquals("1234 5678 9012", edit.getText().toString());
		// A thirteenth digit starts a fourth group of one digit.
		edit.getText().append("3");
		assertEquals("1234 5678 9012 3", edit.getText().toString());
	}

	@Test
	public void aNameIsLeftAsTyped() {
		EditText edit = snField(new SnTextWatcher());
		// The letters make this a name, so no spaces are added.
		edit.setText("home12345");
		assertEquals("home12345", edit.getText().toString());
	}

	@Test
	public void editingTheNumberClearsThePasswordBeforeSetTextReturns() {
		final EditText password = new EditText(RuntimeEnvironment.getApplication());
		Handler clearPwd = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The handler clears the password only for this what value and ignores every other
				// message.
				if (msg.what == 4660) {
					password.setText("");
				}
				return false;
			}
		});
		EditText edit = snField(new SnTextWatcher(clearPwd));
		password.setText("secret");
		edit.setText("1234");
		// This is checked without idling the looper, so the clear must already have run inside
		// setText.
		assertEquals("", password.getText().toString());
		// A screen that fills a stored account sets the number first, then its password
		edit.setText("5678");
		password.setText("stored");
		// Draining the looper shows that no clear left queued by the 5678 edit wipes out the
		// password set afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("stored", password.getText().toString());
	}
}
