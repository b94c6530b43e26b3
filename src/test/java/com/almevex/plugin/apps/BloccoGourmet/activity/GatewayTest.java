/*
 * Drives GatewayActivity the way another app would start it, then checks what the user sees.
 * call() builds the explicit intent with TYPE set to LOCATION_SEARCH and checks that the package
 * manager resolves it to an exported activity. With a simulated GPS fix, the gateway searches and
 * finishes after starting SearchResultActivity, and that intent is replayed to check the count
 * line, the second page and the distance column. Without a fix, an alert appears, and confirming
 * it finishes the gateway.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A9: GatewayActivity, called by another app, searches around the current location and
 * SearchResultActivity shows the shops with distances.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	/**
	 * Initialising this field loads TestSupport, so its static set-up runs before any test in the
	 * class.
	 */
	private static final String API = TestSupport.apiBaseUrl();

	@Test
	public void locationSearchShowsTheShopsAroundWithDistances() {
		ActivityController<GatewayActivity> gateway = Robolectric.buildActivity(GatewayActivity.class, call());
		Location here = new Location(LocationManager.GPS_PROVIDER); // the last GPS fix: Tokyo station
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		// Simulated before setup(), so the fix is in place when the gateway starts; the second
		// test shows that starting without one leads to the alert instead.
		shadowOf((LocationManager) gateway.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		gateway.setup();
		// Polls until the gateway finishes, which happens only after its search has started the
		// result screen.
		waitUntil("the search", gateway.get()::isFinishing);

		// The gateway's started intent carries the search; building SearchResultActivity from that
		// same intent is how the result reaches the screen.
		Intent shown = shadowOf(gateway.get()).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), shown.getComponent().getClassName());
		Activity result = Robolectric.buildActivity(SearchResultActivity.class, shown).setup().get();
		// The count line reads total, then shown: 23 shops matched and the first page holds 20.
		TextView returned = (TextView) result.findViewById(R.id.results_returned);
		// Shops 1-23 lie within range 5 (3 km) of Tokyo station.
		assertEquals("全23件中 20件", returned.getText().toString());

		ListView list = (ListView) result.findViewById(R.id.list_shop);
		// Position 20 is the footer row after the 20 shops, and showing it asks for the next page;
		// the count becomes 23 once the last 3 arrive.
		list.setSelection(20); // scrolled down to the footer: the next page, still around here
		waitUntil("the next page", () -> returned.getText().toString().equals("全23件中 23件"));
		Set<String> ids = new HashSet<String>();
		int last = 0;
		// Each of the 23 rows must show its distance, in non-decreasing order and no farther than
		// 3000 m; the id set then proves there are no repeats across the two pages.
		for (int i = 0; i < 23; i++) {
			View row = list.getAdapter().getView(i, null, list);
			ids.add(((ShopData) list.getAdapter().getItem(i)).id);
			assertEquals(View.VISIBLE, row.findViewById(R.id.distance_view).getVisibility());
			String distance = ((TextView) row.findViewById(R.id.distance_value)).getText().toString();
			// Strips thousands separators and the unit, so "1,245m" becomes 1245.
			int metres = Integer.parseInt(distance.replaceAll("[,m]", ""));
			// last starts at 0, so the first row only has to be non-negative.
			assertTrue(distance, metres >= last && metres <= 3000); // nearest first
			last = metres;
		}
		assertEquals(23, ids.size());
		// Pins the exact text of the nearest shop, with no separator below 1000.
		assertEquals("245m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance_value)).getText());
	}

	/** No last GPS fix: the alert that no location can be had, and the gateway closes with it. */
	@Test
	public void withoutAFixItAlertsAndCloses() {
		// No location is simulated here, so the provider has no last fix.
		GatewayActivity gateway = Robolectric.buildActivity(GatewayActivity.class, call()).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gateway.getString(R.string.message_location_provider_not_available),
				shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper messages posted by the click before checking that the gateway is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gateway.isFinishing());
	}

	/** Another app's call: by name, as the package manager resolves it, exported. */
	private static Intent call() {
		Application app = RuntimeEnvironment.getApplication();
		Intent call = new Intent().setClassName(app.getPackageName(), GatewayActivity.class.getName())
				.putExtra("TYPE", "LOCATION_SEARCH");
		// resolveActivity returns null for an intent the manifest does not declare, so an unknown
		// activity fails here as well as one that is not exported.
		assertTrue(app.getPackageManager().resolveActivity(call, 0).activityInfo.exported);
		return call;
	}
}
