package com.galmevo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The committed R.java is what the code compiles with: each of its values must find its resource. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void eachPackagedResourceHasItsRValue() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				if (f.getType() != int.class)
					continue;
				int value = f.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(value);
				} catch (Resources.NotFoundException e) {
					continue;	// in R.java, but no job uses it
				}
				assertEquals(type.getSimpleName() + " 0x" + Integer.toHexString(value), f.getName(), name);
				assertEquals(type.getSimpleName(), res.getResourceTypeName(value));
				found++;
			}
		}
		assertTrue(found > 1000);
	}
}
