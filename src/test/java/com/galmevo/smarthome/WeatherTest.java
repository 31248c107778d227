/*
 * Checks the weather shown for the logged-in gateway on three screens: the line on the main page's
 * tab, the EnvironmentInfo detail that this line opens, and the EnvironmentLocation city list
 * opened from the detail. Each test starts the app, logs in with the gateway password and keeps
 * the user handle for CLib calls. openInfo clicks the weather line and builds the detail from the
 * captured intent. The tests then compare the displayed text with the library's reading, after a
 * city is picked in the list or after CLib changes the city directly.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.GATEWAY;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.login;
import static com.galmevo.smarthome.Host.open;
import static com.galmevo.smarthome.Host.tab;
import static com.galmevo.smarthome.Host.text;
import static com.galmevo.smarthome.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnezo.clib.CLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Weather: the home page's line, EnvironmentInfo's detail and EnvironmentLocation's city list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RealTabHost.class, Host.RealTabSpec.class, Host.HostedActivities.class })
public class WeatherTest {
	// User handle from the login, passed to the main page and to CLib.ClEnvSetCity.
	private int handle;

	@Before
	public void startApp() throws Exception {
		Host.startApp();
		handle = login(GATEWAY, "123456").UserHandle;
	}

	private static Intent nextIntent() {
		// Read from the application's shadow, so it sees activities started by any of the test's
		// activities; each call takes the intent it returns off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private ActivityController<EnvironmentInfo> openInfo() {
		MainPageActivity page = open(MainPageActivity.class, handle);
		LinearLayout env = tab(page).findViewById(R.id.LinearLayout_page_equipment_list_envinfo);
		// The main page joins city, temperature and air quality on three lines; a change in that
		// format fails here, before the click.
		assertEquals("City: Shenzhen\nTemperature: 26°\nAir: Good", ((TextView) env.getChildAt(0)).getText().toString());
		env.performClick();
		Intent it = nextIntent();
		assertEquals(EnvironmentInfo.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(EnvironmentInfo.class, it).setup();
	}

	/** The city row of the location list with this name */
	private static View cityRow(EnvironmentLocation location, String city) {
		ViewGroup list = location.findViewById(R.id.ExpandableListView_page_equipment_list);
		// Only rows currently built as children of the list are searched, so a city inside a
		// collapsed group is not found and null comes back.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.txt_list_defualt_desp1);
			if (name != null && name.getText().toString().equals(city))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void homePageShowsWeatherAndItsDetail() {
		EnvironmentInfo info = openInfo().get();
		View root = info.getWindow().getDecorView();
		assertEquals("Shenzhen", text(root, R.id.text_city));
		assertEquals("26°C", text(root, R.id.text_temp));
		assertEquals("Sunny", text(root, R.id.text_temp_con));
		assertEquals("70%", text(root, R.id.text_title_humidity));
		assertEquals("Air quality: Good", text(root, R.id.text_aqi_quality));
		assertEquals("Humidity: Humid", text(root, R.id.text_humidity_quality));
		assertEquals("PM2.5: Low", text(root, R.id.text_pm25_quality));
	}

	@Test
	public void chosenCityIsWhatTheNextReadShows() {
		ActivityController<EnvironmentInfo> info = openInfo();
		info.get().findViewById(R.id.RelativeLayout_page_environment_info_location_area).performClick();
		Intent it = nextIntent();
		assertEquals(EnvironmentLocation.class.getName(), it.getComponent().getClassName());
		// Pauses and stops the detail as if the list covered it, so that the restart later in this
		// test replays its start.
		info.pause().stop();
		EnvironmentLocation location = Robolectric.buildActivity(EnvironmentLocation.class, it).setup().get();
		idle(1);
		// the current city's province is open, and the current city is marked
		ImageView mark = cityRow(location, "Shenzhen").findViewById(R.id.img_list_defualt);
		// getCreatedFromResId gives the drawable the mark was built from, so the marker is checked
		// by resource rather than by pixels.
		assertEquals(R.drawable.env_local, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// Picking a city is acknowledged with a Done toast, and the mark moves to the picked row.
		cityRow(location, "Guangzhou").findViewById(R.id.rel_list_defualt).performClick();
		idle(1);
		assertEquals("Done", toast());
		mark = cityRow(location, "Guangzhou").findViewById(R.id.img_list_defualt);
		assertEquals(R.drawable.env_local, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// back on the detail screen, which reads again when it starts
		location.finish();
		info.restart().resume();
		View root = info.get().getWindow().getDecorView();
		assertEquals("Guangzhou", text(root, R.id.text_city));
		assertEquals("25°C", text(root, R.id.text_temp));
		assertEquals("Rain", text(root, R.id.text_temp_con));
	}

	@Test
	public void detailFollowsWeatherEvents() {
		EnvironmentInfo info = openInfo().get();
		// the city changes elsewhere (another phone); the library tells with event 30
		CLib.ClEnvSetCity(handle, "Beijing");
		// idle lets the event reach the open detail screen, which redraws its fields from the new
		// reading without being restarted.
		idle(1);
		View root = info.getWindow().getDecorView();
		assertEquals("Beijing", text(root, R.id.text_city));
		assertEquals("8°C", text(root, R.id.text_temp));
		assertEquals("Humidity: Dry", text(root, R.id.text_humidity_quality));
		assertEquals("PM2.5: Low", text(root, R.id.text_pm25_quality));
	}
}
