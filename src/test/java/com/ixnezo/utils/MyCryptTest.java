/*
 * Checks MyCrypt's password encoding, which is keyed by a device serial number. The stored text
 * must hide the plain password and decode back to it with the same serial. Another serial must
 * give different stored text and must not recover the password.
 */
package com.ixnezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyCryptTest {
	private static final long SN = 123456789012L;

	@Test
	public void passwordRoundTripsAndIsNotStoredAsPlainText() {
		String stored = MyCrypt.encrypt_passwd(SN, "secret-123");
		assertFalse(stored.contains("secret"));
		assertEquals("secret-123", MyCrypt.decrypt_passwd(SN, stored));
		// An empty password must also come back unchanged from a full encode and decode.
		assertEquals("", MyCrypt.decrypt_passwd(SN, MyCrypt.encrypt_passwd(SN, "")));
	}

	@Test
	public void anotherKeyGivesAnotherTextAndCannotReadIt() {
		String stored = MyCrypt.encrypt_passwd(SN, "secret-123");
		// Serials only one apart must still give different stored text.
		assertNotEquals(stored, MyCrypt.encrypt_passwd(SN + 1, "secret-123"));
		assertNotEquals("secret-123", MyCrypt.decrypt_passwd(SN + 1, stored));
	}
}
