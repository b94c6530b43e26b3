/*
 * Drives the whole app under Robolectric and prints what its user would see. TestSupport.startUp
 * returns the tab activity, whose current activity is the search screen; its around-here button is
 * clicked before any location is simulated, so the screen is already listening when the fix
 * arrives. The test then polls until the shop list has rows. print lays the window out at 480x800
 * and walks its views, and screenshot draws that same layout, so a print must come first.
 */
package com.almevex.plugin.apps.BloccoGourmet.start;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetTabActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its user does, under Robolectric as the Android host: the launcher
 * BloccoGourmetActivity loads the masters from the replacement API server (stubs/api-server, which
 * the build points the app at), opens the tab screen, then searches around the present location,
 * which the location provider gives as Tokyo station. Prints the visible texts of each screen and
 * saves target/screenshots/tab.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("API server: " + TestSupport.apiBaseUrl());

		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);
		print("Tab screen", tabs);
		screenshot(tabs, new File("target/screenshots/tab.png"));

		Activity search = tabs.getCurrentActivity();
		search.findViewById(R.id.run_around_here).performClick();
		LocationManager lm = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		// The same fix goes to both the network and the GPS provider, so whichever one the screen
		// asked for receives it.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(35.681236);
			here.setLongitude(139.767125);
			here.setAccuracy(5f);
			here.setTime(System.currentTimeMillis());
			// The time and elapsed-realtime stamps give the fix the current moment.
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(here);
		}
		final ListView list = (ListView) search.findViewById(R.id.list_shop);
		waitUntil("the search result", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Runs whatever the main looper still has queued before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		print("Search around here", tabs);
	}

	private static void print(String title, Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// This layout gives the decor view the width and height that screenshot later reads;
		// without it both would be 0 and Bitmap.createBitmap would throw.
		root.layout(0, 0, 480, 800);
		System.out.println("== " + title + ": " + activity.getTitle());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not shown hides its whole subtree, so its children are not visited.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces so each text prints on one line.
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
