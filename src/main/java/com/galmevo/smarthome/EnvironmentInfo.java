/*
 * Shows weather and air readings for the environment monitor reached through the integer handle
 * passed in the launching Intent. onStart and callback event 30 both run initEnv, which fetches a
 * fresh EnvMonitorInfo snapshot from CLib and fills the views. The weather part and the air part
 * are filled separately, each according to its own done flag. The three level helpers return HTML
 * fragments that Html.fromHtml turns into colored text after a localized label. Tapping the
 * location area opens EnvironmentLocation with the same handle so the city can be changed.
 */
package com.galmevo.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.EnvMonitorInfo;
import com.ixnezo.utils.Log;

public class EnvironmentInfo extends BaseActivity {
	// 控件定义
	@ViewInject(R.id.text_city)
	TextView text_city;
	@ViewInject(R.id.text_temp)
	TextView text_temp;
	@ViewInject(R.id.text_temp_con)
	TextView text_temp_con;
	@ViewInject(R.id.text_title_humidity)
	TextView text_title_humidity;
	@ViewInject(R.id.text_title_aqi)
	TextView text_title_aqi;
	@ViewInject(R.id.text_title_pm25)
	TextView text_title_pm25;
	@ViewInject(R.id.text_humidity_quality)
	TextView text_humidity_quality;
	@ViewInject(R.id.text_aqi_quality)
	TextView text_aqi_quality;
	@ViewInject(R.id.text_pm25_quality)
	TextView text_pm25_quality;
	@ViewInject(R.id.water_incon)
	ImageView water_incon;
	/**
	 * Handle of the monitored object, read from the "handle" extra in onCreate, or 0 when the
	 * extra is absent; it is passed unchanged to CLib and to EnvironmentLocation.
	 */
	private int handle;
	/**
	 * Latest snapshot from CLib; setWeatherBg reads its weather text, so it must be assigned
	 * before that call.
	 */
	private EnvMonitorInfo env_info;

	@OnClick(R.id.RelativeLayout_page_environment_info_location_area)
	public void onClickSetLocation(View v) {
		Intent it = new Intent(this, EnvironmentLocation.class);
		it.putExtra("handle", handle);
		startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.environment_info);
		setTitleVisibility(true);
		setTitle(getString(R.string.env_info));
		// Must be set here, before onStart runs initEnv, because the lookup uses it.
		handle = getIntent().getIntExtra("handle", 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing in onStart means that coming back from EnvironmentLocation shows the newly
		// chosen city.
		initEnv();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void initEnv() {
		env_info = CLib.ClEnvMonitorGetInfo(handle);
		// A null snapshot leaves every view as it was, including text from an earlier refresh.
		if (env_info != null) {
			text_city.setText(env_info.city);
			if (env_info.get_weather_done) {
				text_temp.setText(env_info.temperature + "°C");
				text_temp_con.setText(env_info.weather);
				setWeatherBg();
			} else {
				text_temp.setText(getString(R.string.env_no_weather_info));
			}

			if (env_info.get_air_done) {
				text_title_humidity.setText(env_info.humidity + "%");
				text_title_aqi.setText(env_info.aqi + "");
				text_title_pm25.setText(env_info.pm25 + "");
				// air_quality is a label string, not a number; getAqiLevel colors it only if it
				// matches one of the known labels.
				text_aqi_quality.setText(Html.fromHtml(getString(R.string.env_aqi) + getAqiLevel(env_info.air_quality)));
				text_humidity_quality.setText(Html.fromHtml(getString(R.string.env_humidity) + getHunLevel(env_info.humidity)));
				text_pm25_quality.setText(Html.fromHtml(getString(R.string.env_pm25) + getPmLevel(env_info.pm25)));
			} else {
				// Without air data the same placeholder string goes into all three value fields,
				// while the three quality lines keep their previous text.
				text_title_humidity.setText(getString(R.string.common_product));
				text_title_aqi.setText(getString(R.string.common_product));
				text_title_pm25.setText(getString(R.string.common_product));
			}
		}
	}

	/**
	 * Matches the text exactly against localized labels: the first three give green, the next two
	 * orange and the last red. Any other text comes back unchanged and uncolored.
	 */
	private String getAqiLevel(String aqi) {
		String aqi_str = aqi;
		if (aqi.equals(getString(R.string.env_aqi_light)) || aqi.equals(getString(R.string.env_aqi_better)) || aqi.equals(getString(R.string.env_aqi_good))) {
			aqi_str = "<font color='green'>" + aqi + "</font>";
		} else if (aqi.equals(getString(R.string.env_aqi_hight)) || aqi.equals(getString(R.string.env_aqi_center))) {
			aqi_str = "<font color='#ffa200'>" + aqi + "</font>";
		} else if (aqi.equals(getString(R.string.env_aqi_dark))) {
			aqi_str = "<font color='red'>" + aqi + "</font>";
		}
		return aqi_str;
	}

	/**
	 * Uses the same units as env_info.pm25: 99 gives green low, 100 and 200 give orange, and 201
	 * gives red.
	 */
	private String getPmLevel(int eviron_pm) {
		String eviron_pm_quality = null;
		if (eviron_pm < 100) {
			eviron_pm_quality = "<font color='green'>" + getString(R.string.env_pm_low) + "</font>";
		} else if (eviron_pm >= 100 && eviron_pm <= 200) {
			eviron_pm_quality = "<font color='#ffa200'>" + getString(R.string.env_pm_hight) + "</font>";
		} else {
			eviron_pm_quality = "<font color='red'>" + getString(R.string.env_pm_danger) + "</font>";
		}
		return eviron_pm_quality;
	}

	/**
	 * The first test catches everything below 40, so the second applies only from 40 to 55. For
	 * example, 38 is dry and 60 is humid, both in orange, while 50 is comfortable in green.
	 */
	private String getHunLevel(int humidity) {
		String eviron_water_quality = null;
		if (humidity < 40) {
			eviron_water_quality = "<font color='#ffa200'>" + getString(R.string.env_humidity_dry) + "</font>";
		} else if (humidity >= 35 && humidity <= 55) {
			eviron_water_quality = "<font color='green'>" + getString(R.string.env_humidity_confutable) + "</font>";
		} else {
			eviron_water_quality = "<font color='#ffa200'>" + getString(R.string.env_humidity_hum) + "</font>";
		}
		return eviron_water_quality;
	}

	/**
	 * Each localized label is searched for as a substring and the first match in this order wins,
	 * so thunder is tested before rain; with no match the icon background keeps whatever it had.
	 */
	private void setWeatherBg() {
		String weather = env_info.weather;
		if (weather.contains(getString(R.string.env_snow))) {
			water_incon.setBackgroundResource(R.drawable.env_snow);
		} else if (weather.contains(getString(R.string.env_thunder))) {
			water_incon.setBackgroundResource(R.drawable.env_thunder_rain);
		} else if (weather.contains(getString(R.string.env_rain))) {
			water_incon.setBackgroundResource(R.drawable.env_rain);
		} else if (weather.contains(getString(R.string.env_cloudy))) {
			water_incon.setBackgroundResource(R.drawable.env_cloudy);
		} else if (weather.contains(getString(R.string.env_sunshine_cloudy))) {
			water_incon.setBackgroundResource(R.drawable.env_sunshine_cloudy);
		} else if (weather.contains(getString(R.string.env_sunshine))) {
			water_incon.setBackgroundResource(R.drawable.env_sunshine);
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int callback_handle) {
		super.CallbackHandler(event, obj_handle, callback_handle);
		// obj_handle is printed as eight hex digits, the other two values in decimal.
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, callback_handle));
		switch (event) {
		// Event 30 triggers a full re-fetch and redraw rather than a partial update.
		case 30:
			initEnv();
			break;
		default:
			break;
		}
	}
}
