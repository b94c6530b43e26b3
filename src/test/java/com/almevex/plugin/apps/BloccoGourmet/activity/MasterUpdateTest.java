/*
 * Follows the masters' api_version check across start-ups. BloccoGourmetActivity loads the masters
 * into app files and then starts the tab screen, whose checkTask compares the stored version with
 * the API's. The test rewrites budgets.xml with an older version, expects one notification and
 * follows its pending intent back to BloccoGourmetActivity in refresh mode. It then checks that
 * the file is restored and that a second lifecycle pass refreshes again, ending in the 完了 alert
 * with no progress dialog left showing.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.almevex.plugin.apps.BloccoGourmet.TestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** A7: the tab screen compares the stored masters' api_version with the API's; a change is notified and refreshes the masters. */
@RunWith(RobolectricTestRunner.class)
public class MasterUpdateTest {
	/** Loading TestSupport starts the server before any test of this class runs. */
	private static final String API = TestSupport.apiBaseUrl();

	@Test
	public void aChangedApiVersionIsNotifiedAndRefreshesTheMasters() throws Exception {
		BloccoGourmetActivity start = Robolectric.buildActivity(BloccoGourmetActivity.class).setup().get();
		// The launcher finishes only after the masters are stored and the tab screen is started.
		waitUntil("the masters are loaded", start::isFinishing);
		// This intent is reused for both starts of the tab screen below.
		Intent toTabs = shadowOf(start).getNextStartedActivity();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE));

		// The stored versions are the API's: no notification.
		BloccoGourmetTabActivity tabs = Robolectric.buildActivity(BloccoGourmetTabActivity.class, toTabs).setup().get();
		// checkTask is private, so it is read by reflection; renaming the field breaks the test at
		// this point.
		Field check = BloccoGourmetTabActivity.class.getDeclaredField("checkTask");
		check.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) check.get(tabs);
		// Waiting for FINISHED makes the zero count meaningful; checked earlier, a notification
		// could still be on its way.
		waitUntil("the version check", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, notifications.size());

		// A stored master saved under an older api_version: the next start of the tab screen notifies.
		String budgets = read(start, "budgets.xml");
		try (OutputStream out = start.openFileOutput("budgets.xml", Context.MODE_PRIVATE)) {
			// Only the first api_version element is changed; the closing '<' is matched and put
			// back, so "<api_version>1.0</api_version>" becomes "<api_version>0.1</api_version>".
			out.write(budgets.replaceFirst("<api_version>[^<]*<", "<api_version>0.1<").getBytes(StandardCharsets.UTF_8));
		}
		// A fresh tab screen with the same intent runs a new check, which now reads the edited
		// file.
		Robolectric.buildActivity(BloccoGourmetTabActivity.class, toTabs).setup();
		waitUntil("the update notification", () -> notifications.size() == 1);
		Notification update = notifications.getAllNotifications().get(0);
		assertEquals("アップデートが必要です", update.tickerText.toString());

		// Touching it reopens the launcher in refresh mode: the masters are loaded again, then 完了.
		update.contentIntent.send();
		// The pending intent is sent from outside any activity, so its start is recorded on the
		// application's shadow.
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BloccoGourmetActivity.class.getName(), refresh.getComponent().getClassName());
		ActivityController<BloccoGourmetActivity> shown = Robolectric.buildActivity(BloccoGourmetActivity.class, refresh).setup();
		Activity again = shown.get();
		waitUntil("the 完了 alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "完了".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The content read before the edit is expected again, so the refresh rewrote the file with
		// the API's version.
		assertEquals(budgets, read(again, "budgets.xml"));

		// Left and come back to, it refreshes again and closes its progress dialog again.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.dismiss();
		shown.pause().stop().restart().start().resume();
		// The alert must differ from the one just dismissed, so only a new alert from the second
		// refresh ends the wait.
		waitUntil("the second 完了 alert", () -> ShadowAlertDialog.getLatestAlertDialog() != done
				&& "完了".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Every dialog ever shown is searched, not only the latest, so a progress dialog left open
		// by either refresh fails the test.
		assertFalse(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * Reads a whole app-private file as UTF-8, the same charset used to write it.
	 */
	private static String read(Context context, String file) throws IOException {
		try (InputStream in = context.openFileInput(file)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
