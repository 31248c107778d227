/*
 * Checks that SQLiteHelper stores a logged-in user with its devices and reads it back. Saving the
 * same user a second time must update the stored row instead of adding another one. The helper is
 * a singleton, and its main database is created with a context before any other call.
 */
package com.ixnezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteHelperTest {
	@Test
	public void aStoredUserReadsBackWithItsPasswordAndIsStoredOnce() {
		Context cont = RuntimeEnvironment.getApplication();
		SQLiteHelper db = SQLiteHelper.getInstance();
		db.create_main_db(cont);
		UserInfo user = new UserInfo();
		user.username = "Home gateway";
		user.password = "123456";
		user.is_login = true;
		user.num_dev = 1;
		user.dev = new DevInfo[] { new DevInfo() };
		user.dev[0].sn = 200000000001L;
		// The first save writes the user and its single device.
		db.update_or_insert_user(cont, user, true, 0);
		user.password = "654321";
		// The second save, with a changed password, must replace the first save, because
		// get_alluser later counts exactly one user.
		db.update_or_insert_user(cont, user, true, 0);

		UserInfo read = db.get_current_user(cont);
		assertEquals("654321", read.password);
		assertEquals(200000000001L, read.dev[0].sn);
		// The name is not a phone number, so the user reads back as a device user.
		assertFalse(read.is_phone_user);
		assertEquals(1, db.get_alluser(cont).size());
	}
}
