/*
 * Bookmarks a shop, passes two places through the intent extra EXTRA_ADDRESS_LIST, and starts the
 * map activity made visible so its views are laid out. The map must then carry two overlays. A
 * touch just above the centre, where the first place's marker stands, opens a dialog titled 場所
 * (place) whose message is that place's address. The helper tap sends a matching down and up touch
 * event to the map.
 */
package com.almevex.plugin.apps.BloccoGourmet.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** B3: the action's places and the bookmarks on the map; a tapped place shows its dialog. */
@RunWith(RobolectricTestRunner.class)
public class GourmetSearchActionSpotMapActivityTest {

	@Test
	public void placesAndBookmarksOnTheMap() {
		// The explorer must be initialized before addBookmark is called.
		BookmarkExplorer.initialize(RuntimeEnvironment.getApplication());
		ShopData shop = new ShopData();
		shop.id = "J001";
		shop.name = "一番";
		shop.latitude = 35.684;
		shop.longitude = 139.770;
		BookmarkExplorer.getBookmarkExplorer().addBookmark(shop);

		ArrayList<LocationDataSerializable> places = new ArrayList<LocationDataSerializable>();
		// Only the first place has an address; the second has coordinates alone.
		LocationDataSerializable station = new LocationDataSerializable(35.681, 139.767);
		station.setAddress("東京駅");
		places.add(station);
		places.add(new LocationDataSerializable(35.690, 139.700));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GourmetSearchActionSpotMapActivity.class);
		intent.putExtra("EXTRA_ADDRESS_LIST", places);

		// visible() lays the views out, so the map has the width and height that the tap position
		// is computed from.
		GourmetSearchActionSpotMapActivity activity = Robolectric
				.buildActivity(GourmetSearchActionSpotMapActivity.class, intent).setup().visible().get();
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		assertEquals(2, map.getOverlays().size());

		// The first place is the centre; its marker stands just above that point.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("場所", shadowOf(dialog).getTitle().toString());
		// The message is the address set on the first place.
		assertEquals("東京駅", shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Sends a down and then an up event at the same point with the same timestamp, which is what
	 * the map receives from a short tap.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
