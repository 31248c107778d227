package com.ixnezo.utils;

import java.util.regex.Pattern;

public class MyUtils {
	// A mainland mobile number: 11 digits, "1" then 3-9.
	private static final Pattern PHONE_NUMBER = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * The serial as 12 digits with leading zeros, so 0 gives "000000000000". This is the key that
	 * the account table and the per-device preferences store, and it parses back with
	 * Long.parseLong.
	 */
	public static String FormatSn(long sn) {
		return String.format("%012d", sn);
	}

	/**
	 * The 12-digit serial in groups of four for display, for example "0001 2345 6789".
	 */
	public static String formatSnShow(long sn) {
		String str = FormatSn(sn);
		return str.substring(0, 4) + " " + str.substring(4, 8) + " " + str.substring(8);
	}

	public static boolean isPhoneNumber(String phone) {
		return PHONE_NUMBER.matcher(phone).matches();
	}

	/**
	 * Whether phone is already in list; a list not yet loaded (null) holds nothing.
	 */
	public static boolean containPhoneNumber(String phone, String[] list) {
		if (list == null) {
			return false;
		}
		for (String item : list) {
			if (phone.equals(item)) {
				return true;
			}
		}
		return false;
	}
}
