/*
 * Checks the MyUtils helpers for serial numbers and phone numbers. Serials are padded to twelve
 * digits and can be grouped for display. Phone numbers must be eleven digits starting with 1. A
 * duplicate check looks a number up in a list, and a null list counts as holding nothing.
 */
package com.ixnezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyUtilsTest {

	@Test
	public void serialIsTwelveDigitsThatParseBack() {
		// SQLiteHelper keys phone accounts by FormatSn(0L) and reads device serials back as longs.
		assertEquals("000000000000", MyUtils.FormatSn(0L));
		// Padding only adds leading zeros, so parsing the text gives the same number back.
		assertEquals(123456789L, Long.parseLong(MyUtils.FormatSn(123456789L)));
		// 123456789 pads to 000123456789, which is shown as three groups of four digits.
		assertEquals("0001 2345 6789", MyUtils.formatSnShow(123456789L));
	}

	@Test
	public void phoneNumbersAreElevenDigitMobileNumbers() {
		// The rejected cases below are one digit short, start with 2, or contain spaces.
		assertTrue(MyUtils.isPhoneNumber("13800138000"));
		assertFalse(MyUtils.isPhoneNumber("1380013800"));
		assertFalse(MyUtils.isPhoneNumber("23800138000"));
		assertFalse(MyUtils.isPhoneNumber("138 0013 8000"));
	}

	@Test
	public void duplicatePhoneIsFoundAndAnUnloadedListHoldsNone() {
		assertTrue(MyUtils.containPhoneNumber("13800138000", new String[] { "13900139000", "13800138000" }));
		assertFalse(MyUtils.containPhoneNumber("13800138000", new String[] { "13900139000" }));
		// A null list, as before any numbers are loaded, holds no duplicate.
		assertFalse(MyUtils.containPhoneNumber("13800138000", null));
	}
}
