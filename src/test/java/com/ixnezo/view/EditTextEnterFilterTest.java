/*
 * Checks that EditTextEnterFilter removes line feeds and carriage returns from text that is set or
 * inserted into an EditText. Every other character stays in place, spaces included.
 */
package com.ixnezo.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditTextEnterFilterTest {

	@Test
	public void lineBreaksAreDroppedAndTheRestKept() {
		Application app = RuntimeEnvironment.getApplication();
		EditText edit = new EditText(app);
		// The filter is given the field's starting text, which is empty here.
		edit.setFilters(new InputFilter[] { new EditTextEnterFilter(app, edit.getText().toString()) });
		edit.setText("Living\nroom\r 2");
		// An inserted newline also goes through the filter and leaves the text unchanged.
		edit.getText().insert(edit.length(), "\n");
		assertEquals("Livingroom 2", edit.getText().toString());
	}
}
