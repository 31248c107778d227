/*
 * Runs the app's start path under Robolectric as one JUnit test. It starts a local HTTP server and
 * creates every service the application queued. It then builds the launcher activity and advances
 * the main looper's clock so the splash can launch its successor, then builds that successor. The
 * resulting screen's visible texts are printed, and its decor view is laid out at 480x800 and
 * drawn into a bitmap saved as a PNG.
 */
package com.galmevo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnezo.http.StandInHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example (README): Robolectric plays the host. It starts the manifest's launcher
 * activity, lets the splash delay pass, prints the screen that is shown with its visible texts
 * and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The web servers that the app's URLs name (the home page's banner among them)
		StandInHttpServer.start();
		// The host creates the services that the application started.
		Intent service;
		// getNextStartedService removes each intent it returns, so the loop ends once every
		// recorded start has been built; each service is created and given one start command with
		// flags 0 and start id 1.
		while ((service = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
					.create().startCommand(0, 1);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(launch);
		// Four seconds of virtual time run the splash's delayed work; if it started nothing in
		// that time, the splash itself is the screen reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity shown = next == null ? splash : start(next);
		// Runs what the new screen posted to the main looper during setup before its texts are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// EXACTLY specs force the decor view to 480x800 whatever the window size, so the layout
		// matches the bitmap pixel for pixel.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target folder must
		// already exist for the stream to open.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; setup() drives the activity through create,
		// start and resume.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void printTexts(View v) {
		// A view that is not VISIBLE hides its whole subtree, because the method returns before
		// visiting its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Subclasses of TextView such as Button and EditText are printed too, with their own
		// simple class name.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
