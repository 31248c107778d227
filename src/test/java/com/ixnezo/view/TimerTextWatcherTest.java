/*
 * Checks that TimerTextWatcher limits a field to 32 bytes of UTF-8. Any edit that goes past the
 * limit is undone, and the text returns to what it was before that edit.
 */
package com.ixnezo.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimerTextWatcherTest {

	@Test
	public void anEditPastThirtyTwoUtf8BytesIsUndone() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.addTextChangedListener(new TimerTextWatcher());
		// Ten 3-byte characters are 30 bytes and fit
		edit.setText("定时定时定时定时定时");
		// One ASCII byte brings the total to 31, which still fits within 32.
		edit.getText().append("a");
		assertEquals("定时定时定时定时定时a", edit.getText().toString());
		// One more 3-byte character would make 34
		edit.getText().append("时");
		assertEquals("定时定时定时定时定时a", edit.getText().toString());
	}
}
