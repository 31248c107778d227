/*
 * Checks that EditViewPhoneTextWatcher rewrites a field's text into a mobile number shown in digit
 * groups of three, four and four.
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
public class EditViewPhoneTextWatcherTest {

	@Test
	public void aNumberKeepsOnlyDigitsInGroupsOfThreeFourFour() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.addTextChangedListener(new EditViewPhoneTextWatcher());
		// The dash and the letter are dropped, and only the eleven digits are regrouped.
		edit.setText("138-1234x5678");
		assertEquals("138 1234 5678", edit.getText().toString());
	}
}
