package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.tab;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.DownloadFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * The home page's banner: fetched once a day (GetBannerImg, then DownloadFile) from the stand-in
 * HTTP server, kept in storage and shown from there until the next day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RealTabHost.class, Host.RealTabSpec.class, Host.HostedActivities.class })
public class BannerTest {
	private int handle;
	private SharedPreferences prefs;

	@Before
	public void startApp() throws Exception {
		Host.startApp();
		handle = login(GATEWAY, "123456").UserHandle;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("i+Home", Context.MODE_PRIVATE);
	}

	/** The banner area of the home page's first tab */
	private View openBanner() {
		return tab(open(MainPageActivity.class, handle)).findViewById(R.id.RelativeLayout_page_equipment_list);
	}

	/** Lets the request threads and the main looper run for up to a few seconds, until done says so */
	private static boolean runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	private static boolean showsBanner(View banner) {
		Drawable bg = banner.getBackground();
		if (!(bg instanceof BitmapDrawable) || ((BitmapDrawable) bg).getBitmap() == null)
			return false;
		Bitmap b = ((BitmapDrawable) bg).getBitmap();
		return b.getWidth() == 480 && b.getHeight() == 120;
	}

	@Test
	public void homePageFetchesAndShowsTheBanner() throws Exception {
		View banner = openBanner();
		assertTrue(runUntil(() -> showsBanner(banner)));
		assertEquals("ihome/banner_imgs/banner.png", prefs.getString("banner_path", ""));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ihome/banner_imgs/banner.png").isFile());
	}

	@Test
	public void failedDownloadSaysSoAndEnds() throws Exception {
		DownloadFile down = new DownloadFile(RuntimeEnvironment.getApplication());
		down.StartDownloadFile("http://www.banner-server.example/banner/none/missing.png", "missing.png",
				down.DOWNLOAD_TYPE_ALERT, null);
		assertTrue(runUntil(() -> text(R.string.err_file_does_not_exist).equals(toast())));
		assertTrue(runUntil(down::getStop));
	}

	@Test
	public void bannerIsReusedUntilTheNextDay() throws Exception {
		View banner = openBanner();
		assertTrue(runUntil(() -> showsBanner(banner)));
		int fetched = prefs.getInt("last_banner_time", 0);

		// the app starts again later that day: the stored banner is shown and nothing is fetched
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(20));
		BitmapUtils._instance = null;
		View again = openBanner();
		assertTrue(showsBanner(again));
		assertTrue(!runUntil(() -> prefs.getInt("last_banner_time", 0) != fetched));

		// the next day it is fetched again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
		View nextDay = openBanner();
		assertTrue(runUntil(() -> prefs.getInt("last_banner_time", 0) != fetched));
		assertTrue(runUntil(() -> showsBanner(nextDay)));
	}
}
