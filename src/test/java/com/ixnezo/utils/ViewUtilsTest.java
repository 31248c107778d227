/*
 * Checks ViewUtils annotation injection. Fields marked with a view id are filled from a view tree,
 * including fields declared on a superclass. Methods marked for click or touch on an id are called
 * when those views get the event. A plain object can also be injected from a view plus a context,
 * which also fills resource fields. Every test builds its views with layout, so the ids always
 * match the annotations.
 */
package com.ixnezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ResInject;
import com.ixnezo.annotation.ResType;
import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.annotation.event.OnTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilsTest {
	private static final int ID_TITLE = 1;
	private static final int ID_BUTTON = 2;
	// A numeric id, as R values are (this one is R.id.timer_info).
	private static final int ID_PAD = 2131165371;

	/**
	 * Builds one child for each id that the annotations use, so findViewById finds them without
	 * any XML layout.
	 */
	private static LinearLayout layout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(ID_TITLE);
		Button button = new Button(context);
		button.setId(ID_BUTTON);
		View pad = new View(context);
		pad.setId(ID_PAD);
		layout.addView(title);
		layout.addView(button);
		layout.addView(pad);
		return layout;
	}

	public static class BaseScreen extends Activity {
		/**
		 * This field is declared on the superclass, so the test shows that injection also fills
		 * inherited fields.
		 */
		@ViewInject(ID_TITLE)
		TextView title;
	}

	public static class Screen extends BaseScreen {
		/**
		 * The field is private, so injection must also set fields that are not public.
		 */
		@ViewInject(ID_BUTTON)
		private Button button;
		View clicked;
		int clicks;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// As BaseActivity does: inject the content before it is attached.
			View content = layout(this);
			ViewUtils.inject(this, content);
			setContentView(content);
		}

		/**
		 * One method is bound to two ids, and each click adds one, so clicks on the two different
		 * views give 2.
		 */
		@OnClick({ID_BUTTON, ID_PAD})
		protected void onClickButton(View v) {
			clicked = v;
			clicks++;
		}

		@OnTouch(ID_TITLE)
		public boolean onTouchTitle(View v, MotionEvent event) {
			title.setText("touched");
			return true;
		}
	}

	/**
	 * A holder is neither a view nor an activity, so it needs a context passed in to read the
	 * string resource.
	 */
	static class Holder {
		@ViewInject(ID_TITLE)
		TextView title;
		@ResInject(id = android.R.string.ok, type = ResType.String)
		String ok;
	}

	@Test
	public void activityFieldsIncludingBaseClassAreFilledAndClicksReachTheMethod() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertSame(screen.findViewById(ID_TITLE), screen.title);
		assertSame(screen.findViewById(ID_BUTTON), screen.button);

		screen.button.performClick();
		assertSame(screen.button, screen.clicked);
		// The second id in the same annotation must reach the method too.
		screen.findViewById(ID_PAD).performClick();
		assertEquals(2, screen.clicks);
	}

	@Test
	public void touchReachesTheMethodAndItsResultIsReturned() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		assertTrue(screen.title.dispatchTouchEvent(down));
		assertEquals("touched", screen.title.getText().toString());
	}

	@Test
	public void holderIsFilledFromItsViewAndResources() {
		Context context = RuntimeEnvironment.getApplication();
		View view = layout(context);
		Holder holder = new Holder();
		// With three arguments, views come from view and resources come from context.
		ViewUtils.inject(holder, view, context);
		assertSame(view.findViewById(ID_TITLE), holder.title);
		assertEquals(context.getString(android.R.string.ok), holder.ok);
	}
}
