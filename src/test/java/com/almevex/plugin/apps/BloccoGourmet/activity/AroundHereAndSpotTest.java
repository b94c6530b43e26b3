/*
 * Checks the search tab's location searches against the replacement API data. One test searches
 * around a simulated GPS fix and fetches the next page. Others check the alert and the cancelled
 * wait around getting a fix, and one address helper. The last runs a spot search through the
 * geocoder and map screens. searchTab builds the tab screen and stores it for title checks.
 * Screens started for a result are built from the recorded intent, and their results are fed back
 * with receiveResult, innermost first.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A3 search around the current location (and its next page), A4 search around a spot found by name and confirmed on the map. */
@RunWith(RobolectricTestRunner.class)
public class AroundHereAndSpotTest {
	/** Loading TestSupport starts the server before any test of this class runs. */
	private static final String API = TestSupport.apiBaseUrl();

	/**
	 * searchTab sets this field, and tests read the result-count title from it.
	 */
	private BloccoGourmetTabActivity tabs;

	/** The tab screen as the launcher opens it; its current tab is the search. */
	private Activity searchTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BloccoGourmetTabActivity.class);
		// The tab screen is built directly with launch mode 2, without going through the launcher.
		tabs = Robolectric.buildActivity(BloccoGourmetTabActivity.class, intent.putExtra("LAUNCH_MODE", 2)).setup().get();
		return tabs.getCurrentActivity();
	}

	/** A3: a fix at Tokyo station lists the data's 23 shops within 3 km, nearest first with distances; the footer brings the last 3. */
	@Test
	public void searchAroundHereListsTheShopsInRangeWithDistances() {
		Activity search = searchTab();
		// The click registers for location updates, and the fix simulated next is what the search
		// waits for.
		search.findViewById(R.id.run_around_here).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.681236);
		here.setLongitude(139.767125);
		shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		ListView list = (ListView) search.findViewById(R.id.list_shop);
		waitUntil("the result list", () -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		assertEquals(21, adapter.getCount()); // 20 shops and the paging footer
		assertEquals("現在地から 245m", distance(list, 0));

		// Building the footer's view with getView is enough to ask for the next page.
		adapter.getView(20, null, list); // the footer comes into view
		waitUntil("the next page", () -> adapter.getCount() > 21);
		assertEquals(23, adapter.getCount()); // the 23 shops, no page twice and no footer left
		List<String> ids = new ArrayList<String>();
		List<String> inRange = new ArrayList<String>();
		for (int i = 0; i < 23; i++) {
			ids.add(((ShopData) adapter.getItem(i)).id);
			// The expected ids run from J000001 to J000023. Both lists are sorted, so the check
			// ignores the distance order and catches duplicates.
			inRange.add(String.format("J%06d", i + 1));
		}
		Collections.sort(ids);
		assertEquals(inRange, ids);
		// The last row is the farthest, and its distance is shown in kilometres.
		assertEquals("現在地から 2Km", distance(list, 22));
		assertEquals("グルメサーチ: 検索結果 23/23 件", tabs.getTitle().toString());
	}

	@Test
	public void noLocationProviderGivesAnAlert() {
		Activity search = searchTab();
		LocationManager lm = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the click alerts instead of waiting for a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		search.findViewById(R.id.run_around_here).performClick();
		assertEquals(search.getString(R.string.message_location_provider_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Cancelling the wait for a fix cancels the search: no fix is asked for any more. */
	@Test
	public void cancellingTheWaitForAFixCancelsTheSearch() {
		Activity search = searchTab();
		search.findViewById(R.id.run_around_here).performClick();
		LocationManager lm = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		// The latest dialog is the wait for a fix. Cancelling it must remove every location
		// request.
		ShadowDialog.getLatestDialog().cancel();
		// Idling runs whatever the cancel posted before the requests are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER));
		assertEquals(List.of(), shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER));
	}

	/** A spot's address of a single line (index 0) is that line, whole and as its last line. */
	@Test
	public void aOneLineAddressIsShown() {
		Address spot = new Address(Locale.JAPAN);
		spot.setAddressLine(0, "東京都千代田区丸の内1丁目9");
		assertEquals("東京都千代田区丸の内1丁目9", Util.getLastAddressString(spot));
		assertEquals("東京都千代田区丸の内1丁目9", Util.getAddressString(spot));
	}

	/** A4: "横浜" gives two candidates; the second, みなとみらい駅, is checked on the map and searched around. */
	@Test
	public void spotSearchListsTheShopsAroundTheSpotConfirmedOnTheMap() {
		Activity search = searchTab();
		search.findViewById(R.id.area).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // スポット周辺

		// Choosing the spot area starts the geocoder for a result; its intent is kept to route the
		// result back.
		Intent toGeocoder = shadowOf(search).getNextStartedActivityForResult().intent;
		GeoCoderActivity geocoder = Robolectric.buildActivity(GeoCoderActivity.class, toGeocoder).setup().get();
		((EditText) geocoder.findViewById(R.id.edit_location_name)).setText("横浜");
		geocoder.findViewById(R.id.btn_geocoding).performClick();
		ListView candidates = (ListView) geocoder.findViewById(R.id.result);
		// Geocoding runs in the background, so the adapter appears only once the candidates
		// arrive.
		waitUntil("the candidates", () -> candidates.getAdapter() != null);
		assertEquals(2, candidates.getCount());
		assertEquals("横浜駅", ((Address) candidates.getItemAtPosition(0)).getFeatureName());
		// Item 1 is the second candidate; the dialog that follows offers to check it on the map.
		candidates.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 地図で確認

		// As the framework would: each screen started for a result hands it back to its caller.
		Intent toMap = shadowOf(geocoder).getNextStartedActivityForResult().intent;
		SpotMapActivity map = Robolectric.buildActivity(SpotMapActivity.class, toMap).setup().get();
		TextView address = (TextView) map.findViewById(R.id.spot_address);
		// The map screen looks up the address in the background, so the test waits until the label
		// carries the 住所 prefix.
		waitUntil("the spot's address", () -> address.getText().toString().startsWith("住所"));
		assertEquals("住所: 神奈川県横浜市西区みなとみらい3丁目5", address.getText().toString());
		assertEquals("みなとみらい駅", ((TextView) map.findViewById(R.id.spot_name)).getText().toString());
		assertEquals(1, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());
		map.findViewById(R.id.btn_submit_spot_address).performClick();
		// Results travel innermost first: from the map to the geocoder, then from the geocoder to
		// the search tab.
		shadowOf(geocoder).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		shadowOf(search).receiveResult(toGeocoder, Activity.RESULT_OK, shadowOf(geocoder).getResultIntent());
		// The area label is the spot's feature name followed by 周辺.
		assertEquals("みなとみらい駅 周辺", ((TextView) search.findViewById(R.id.area_value)).getText().toString());

		search.findViewById(R.id.run).performClick();
		ListView list = (ListView) search.findViewById(R.id.list_shop);
		waitUntil("the result list", () -> list.getAdapter() != null);
		assertEquals(2, list.getCount());
		assertEquals("横浜 中華 金龍飯店", ((ShopData) list.getItemAtPosition(0)).name);
		assertEquals("みなとみらい カフェ 汐風", ((ShopData) list.getItemAtPosition(1)).name);
		// Around a spot, the distance label names the spot in place of 現在地.
		assertEquals("みなとみらい駅から 96m", distance(list, 1));
	}

	/**
	 * Builds the row view anew and reads its distance label.
	 */
	private static String distance(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.distance_value)).getText().toString();
	}
}
