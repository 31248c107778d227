/*
 * Checks that HttpParameters builds a URL query string from added pairs, in the order they were
 * added, with each value form-encoded.
 */
package com.ixnezo.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpParametersTest {

	@Test
	public void parametersAreUrlEncodedInTheOrderAdded() {
		HttpParameters params = new HttpParameters();
		params.add("devsn", "123456789012");
		// The space becomes "+", and the "&" and "=" inside this value are escaped, so they cannot
		// split or end the pair.
		params.add("vendorid", "a b&c=d");
		params.add("version", "2.0.15");
		// Non-ASCII characters are percent-encoded as their UTF-8 bytes.
		params.add("name", "客厅");
		// A null value gives an empty value after the equals sign.
		params.add("empty", null);
		assertEquals("devsn=123456789012&vendorid=a+b%26c%3Dd&version=2.0.15&name=%E5%AE%A2%E5%8E%85&empty=",
				params.encodeUrl());
	}
}
