package com.almevex.plugin.apps.BloccoGourmet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetTabActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Shared by the tests.
 * <ul>
 * <li>The replacement search API (stubs.api.ApiServer) runs once per JVM, in the system class
 * loader, so every Robolectric sandbox reaches the same server; loading this class starts it. The
 * build hands the tests' JVM its URL as "bloccogourmet.api" (pom.xml, surefire), so the app's
 * Constants finds it whatever test runs first.</li>
 * <li>waitUntil: Robolectric runs in PAUSED looper mode and AsyncTasks run on background threads,
 * so a test idles the main looper until what it waits for has happened.</li>
 * </ul>
 */
public final class TestSupport {
	private static final Object SERVER = server("shared", null);

	private TestSupport() { }

	/** Base URL of the replacement API server, e.g. http://127.0.0.1:40123/. */
	public static String apiBaseUrl() {
		return (String) server("baseUrl", SERVER);
	}

	/** Stops the server: the app's requests then fail as with the server unreachable. */
	public static void stopApiServer() {
		server("stop", SERVER);
	}

	/** Starts it again, on the same port. */
	public static void startApiServer() {
		server("start", SERVER);
	}

	/** Idles the main looper until done holds; fails after about 10 s. */
	public static void waitUntil(String what, BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting until " + what);
	}

	/**
	 * Starts the launcher with the given intent (null: as the home screen does), waits until it
	 * has loaded the masters and opens the tab screen it asks for.
	 */
	public static BloccoGourmetTabActivity startUp(Intent launch) {
		BloccoGourmetActivity start = Robolectric.buildActivity(BloccoGourmetActivity.class, launch).setup().get();
		waitUntil("the masters are loaded", start::isFinishing);
		Intent tabs = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(BloccoGourmetTabActivity.class, tabs).setup().get();
	}

	private static Object server(String method, Object target) {
		try {
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubs.api.ApiServer");
			return c.getMethod(method).invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
