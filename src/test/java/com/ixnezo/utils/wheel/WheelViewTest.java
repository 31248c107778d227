/*
 * Checks WheelView selection and scrolling with NumericWheelAdapter ranges. A directly set index
 * must select that item, must wrap on a cyclic wheel and must be ignored on a non-cyclic wheel
 * when out of range. Changed listeners must hear only real changes. A slow drag must end by
 * snapping to the nearest row and then report finished. Wheels are built from the application
 * context, and only the drag test measures and lays one out.
 */
package com.ixnezo.utils.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {

	/**
	 * Builds the wheel with no attributes and without measuring it, which is enough for tests that
	 * only set indexes.
	 */
	private static WheelView wheel(WheelAdapter adapter, boolean cyclic) {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
		wheel.setAdapter(adapter);
		wheel.setCyclic(cyclic);
		return wheel;
	}

	@Test
	public void setCurrentItemSelectsThatIndexOfTheAdapter() {
		// The air conditioner screen: 16..32 degrees, index = degrees - 16
		WheelView wheel = wheel(new NumericWheelAdapter(16, 32), false);
		// Index 8 of the range 16..32 is the value 24.
		wheel.setCurrentItem(24 - 16);
		assertEquals(8, wheel.getCurrentItem());
		assertEquals(8, wheel.getCurrentItems());
		assertEquals("24", new NumericWheelAdapter(16, 32).getItem(wheel.getCurrentItem()));
	}

	@Test
	public void aCyclicWheelTakesAnIndexModuloItsItems() {
		WheelView wheel = wheel(new NumericWheelAdapter(0, 23), true);
		// 0..23 holds 24 items, so index 25 wraps to 25 - 24 = 1.
		wheel.setCurrentItem(25);
		assertEquals(1, wheel.getCurrentItem());
	}

	@Test
	public void aWheelThatIsNotCyclicIgnoresAnIndexOutsideItsItems() {
		WheelView wheel = wheel(new NumericWheelAdapter(0, 24), false);
		wheel.setCurrentItem(3);
		// 0..24 holds indexes 0 to 24, so 25 is past the end and the earlier 3 stays selected.
		wheel.setCurrentItem(25);
		assertEquals(3, wheel.getCurrentItem());
	}

	@Test
	public void changedListenersHearTheOldAndNewIndex() {
		WheelView wheel = wheel(new NumericWheelAdapter(0, 59, "%02d"), true);
		final List<String> heard = new ArrayList<String>();
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				heard.add(oldValue + ">" + newValue);
			}
		});
		wheel.setCurrentItem(7);
		// Setting the same index again must not notify, so only two changes are heard, starting
		// from the initial 0.
		wheel.setCurrentItem(7);
		wheel.setCurrentItem(30);
		assertEquals("[0>7, 7>30]", heard.toString());
	}

	@Test
	public void aSlowDragSnapsToTheNearestItemAndThenReportsFinished() {
		WheelView wheel = wheel(new NumericWheelAdapter(0, 23), true);
		wheel.setCurrentItem(5);
		// UNSPECIFIED lets the wheel pick its own size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		wheel.measure(spec, spec);
		wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
		// The test takes one fifth of the measured height as one row.
		int row = wheel.getMeasuredHeight() / 5;
		final List<String> heard = new ArrayList<String>();
		wheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView w) {
				heard.add("started at " + w.getCurrentItem());
			}

			@Override
			public void onScrollingFinished(WheelView w) {
				heard.add("finished at " + w.getCurrentItem());
			}
		});

		// Up by 1.7 rows over two seconds, too slow for a fling
		long t = SystemClock.uptimeMillis();
		float x = 10, y = 3 * row;
		// 1.7 rows is nearest to 2 whole rows, so the wheel should settle two items past 5, at 7.
		int distance = Math.round(1.7f * row);
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 200 ms apart, each 0.17 of a row higher, spread the drag over 2000 ms.
		for (int i = 1; i <= 10; i++) {
			wheel.onTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x, y - distance * i / 10f, 0));
		}
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - distance, 0));
		// The snap after release runs on the main looper, so the looper is advanced until the
		// finished callback has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(7, wheel.getCurrentItem());
		assertEquals("[started at 5, finished at 7]", heard.toString());
	}
}
