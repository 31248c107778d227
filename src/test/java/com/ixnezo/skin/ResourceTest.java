package com.ixnezo.skin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTest {

	@Test
	public void aResourceUriIsLocalAndTheDecimalId() {
		// BitmapUtils takes "^local://\d*$" for a resource and reads the id from the digits
		assertEquals("local://2130837505", Resource.getResourceUri(RuntimeEnvironment.getApplication(), 0x7f020001));
	}
}
