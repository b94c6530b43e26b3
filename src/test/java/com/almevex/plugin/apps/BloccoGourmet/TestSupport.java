/*
 * Gives the tests one handle on a replacement API server and the steps the system would otherwise
 * perform. Every server call goes through server(), which finds the class through the system class
 * loader and invokes a no-argument method by name on the SERVER instance. waitUntil and
 * holdBackgroundWork order background work against the paused main looper. The other helpers build
 * services and activities from the intents the app recorded.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetTabActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the tests.
 * <ul>
 * <li>The replacement search API (stubs.api.ApiServer) runs once per JVM, in the system class
 * loader, so every Robolectric sandbox reaches the same server; loading this class starts it. The
 * build hands the tests' JVM its URL as "bloccogourmet.api" (pom.xml, surefire), so the app's
 * Constants finds it whatever test runs first.</li>
 * <li>waitUntil: Robolectric runs in PAUSED looper mode and AsyncTasks run on background threads,
 * so a test idles the main looper until what it waits for has happened.</li>
 * <li>The system's and the host's steps that tests and the start share: pressHostButton,
 * runStartedService, deliverFix; startUp opens the tab screen as the launcher does.</li>
 * </ul>
 */
public final class TestSupport {
	/**
	 * The null target makes this a static call, and the instance it returns is the target of every
	 * later call. As a static initializer, it runs once for each class loader that loads
	 * TestSupport.
	 */
	private static final Object SERVER = server("shared", null);

	private TestSupport() { }

	/** Base URL of the replacement API server, e.g. http://127.0.0.1:40123/. */
	public static String apiBaseUrl() {
		// The cast requires the server's baseUrl method to return a String.
		return (String) server("baseUrl", SERVER);
	}

	/** Stops the server: the app's requests then fail as with the server unreachable. */
	public static void stopApiServer() {
		server("stop", SERVER);
	}

	/** Keeps it up but answers every request 503, until startApiServer. */
	public static void apiServerUnavailable() {
		server("unavailable", SERVER);
	}

	/** Starts it again, on the same port, answering as usual. */
	public static void startApiServer() {
		server("start", SERVER);
	}

	/** Idles the main looper until done holds; fails after about 10 s. */
	public static void waitUntil(String what, BooleanSupplier done) {
		// 1000 rounds of 10 ms sleep give about 10 s. The looper is idled before each check, so
		// posted results are delivered first.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the loop goes on. Later sleeps then throw at
				// once, so the remaining rounds run without pausing.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting until " + what);
	}

	/**
	 * Holds back what the app starts in the background during the step, then runs it in order: so
	 * everything the step does happens before any of that work.
	 */
	public static void holdBackgroundWork(Runnable step) {
		List<Runnable> held = new ArrayList<Runnable>();
		// Only AsyncTask work is held: tasks handed to the executor during the step are queued
		// instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			step.run();
		} finally {
			// The executor is reset even when the step throws, but in that case the held tasks are
			// never run.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Held tasks run here on the calling thread, in the order they were submitted.
		held.forEach(Runnable::run);
	}

	/** Clicks the host's button with this text under a plug-in's settings screen. */
	public static void pressHostButton(Activity settings, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The search covers the whole window, so the host's buttons outside the plug-in's layout
		// are found. The first match is clicked, and no match throws IndexOutOfBoundsException.
		settings.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** As the system does: creates and starts the service the app last asked for. */
	public static <T extends Service> T runStartedService(Class<T> service) {
		// Idling first lets queued startService calls happen; getNextStartedService then takes the
		// oldest recorded start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), start.getComponent().getClassName());
		// The start command gets flags 0 and start id 1.
		return Robolectric.buildService(service, start).create().startCommand(0, 1).get();
	}

	/** A GPS fix, five minutes after the one before. */
	public static void deliverFix(double lat, double lon) {
		// The clock is advanced five minutes so the new fix is newer than the last one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Both wall time and elapsed realtime are set, so the fix reads as current.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the launcher with the given intent (null: as the home screen does), waits until it
	 * has loaded the masters and opens the tab screen it asks for.
	 */
	public static BloccoGourmetTabActivity startUp(Intent launch) {
		BloccoGourmetActivity start = Robolectric.buildActivity(BloccoGourmetActivity.class, launch).setup().get();
		// The launcher finishing is the sign that the masters are loaded; the tab intent it
		// started is then built.
		waitUntil("the masters are loaded", start::isFinishing);
		Intent tabs = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(BloccoGourmetTabActivity.class, tabs).setup().get();
	}

	private static Object server(String method, Object target) {
		try {
			// The system class loader gives every sandbox the same class and static state.
			// Reflection failures are rethrown as IllegalStateException.
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubs.api.ApiServer");
			return c.getMethod(method).invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
