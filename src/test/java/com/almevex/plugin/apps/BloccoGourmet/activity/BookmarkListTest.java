/*
 * Tests bookmarks from end to end. In the search tab, the stars on result rows and the detail's
 * button write bookmarks. The bookmark tab lists them, orders them by time or by distance from a
 * fix, opens a shop's detail and deletes the checked rows. openBookmarkTab seeds three bookmarks
 * through BookmarkExplorer and rewrites their created times through the content resolver, which
 * fixes their time order. The row helpers rebuild every row view from the adapter, so each check
 * reads what the list holds at that moment.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkColumns;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A6: bookmarks added and removed in the search tab, then listed, sorted, opened and deleted in the bookmark tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
	private static final String API = TestSupport.apiBaseUrl();
	/**
	 * These names are shared by the seeding and by the expected orders.
	 */
	private static final String YAESU = "海鮮居酒屋 浜焼き丸 八重洲店", AKIBA = "秋葉原 らーめん 電光石火", GINZA = "銀座 磯の香";

	/** The star on a result row adds and removes, the result detail's button adds; the bookmark tab lists them. */
	@Test
	public void starOnResultRowsAndDetailButtonBookmark() throws Exception {
		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);
		Activity search = tabs.getCurrentActivity();
		search.findViewById(R.id.area).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 指定なし
		search.findViewById(R.id.run).performClick();
		ListView list = (ListView) search.findViewById(R.id.list_shop);
		waitUntil("the result list", () -> list.getAdapter() != null);

		for (int i = 0; i < 3; i++) {
			// Rows 0 to 2 are starred in turn; each star turns on and a toast confirms it.
			assertEquals(android.R.drawable.btn_star_big_on, touchStar(list, i));
			assertEquals("ブックマークに追加しました", ShadowToast.getTextOfLatestToast());
			Thread.sleep(5); // taps some time apart
		}
		// Touching row 1 again removes its bookmark, leaving rows 0 and 2.
		assertEquals(android.R.drawable.btn_star_big_off, touchStar(list, 1));
		assertEquals("ブックマークを1件削除しました", ShadowToast.getTextOfLatestToast());

		// Position 3 is a shop not yet bookmarked. The detail's button adds it, and the label then
		// offers removal.
		list.performItemClick(null, 3, 3);
		TextView label = (TextView) search.findViewById(R.id.bookmark_clickable_text);
		assertEquals("ブックマークに追加", label.getText().toString());
		search.findViewById(R.id.bookmark_clickable).performClick();
		assertEquals("ブックマークから削除", label.getText().toString());

		tabs.getTabHost().setCurrentTab(1);
		// Newest first: the detail's shop, then row 2, then row 0. The short sleeps keep their
		// times apart.
		assertEquals(List.of("京橋 ビストロ ルポ", "居酒屋 とりまる 八重洲店", YAESU),
				rows(tabs.getCurrentActivity(), R.id.shop_name));
		// The title's count follows the list: three remain after one of the four was removed.
		assertEquals("グルメサーチ: ブックマーク (3) ", tabs.getTitle().toString());
	}

	/** Sorts by bookmark time and by distance (a fix from the location provider), and measures again. */
	@Test
	public void bookmarkTabSortsAndMeasuresDistanceAgain() {
		Activity bookmarks = openBookmarkTab().getCurrentActivity();
		Spinner order = (Spinner) bookmarks.findViewById(R.id.order_bookmarks);
		// The default order is newest first: YAESU was made 0 days ago, AKIBA 30 and GINZA 60.
		assertEquals(List.of(YAESU, AKIBA, GINZA), rows(bookmarks, R.id.shop_name));
		// No fix has arrived yet, so the distance column is empty.
		assertEquals(List.of("", "", ""), rows(bookmarks, R.id.shop_location));
		select(order, 0); // old
		assertEquals(List.of(GINZA, AKIBA, YAESU), rows(bookmarks, R.id.shop_name));

		select(order, 2); // close: no location yet, so it is measured first
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.location_update).getVisibility());
		bookmarks.findViewById(R.id.delete_bookmarks).performClick(); // none checked: redrawn, still measuring
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.location_update).getVisibility());
		fix(bookmarks, 35.681236, 139.767125); // Tokyo station
		assertEquals(View.GONE, bookmarks.findViewById(R.id.location_update).getVisibility());
		// Nearest first from Tokyo station. Short distances show in metres and longer ones in Km,
		// as 273m and 2Km.
		assertEquals(List.of(YAESU, GINZA, AKIBA), rows(bookmarks, R.id.shop_name));
		assertEquals(List.of("273m", "1Km", "2Km"), rows(bookmarks, R.id.shop_location));
		select(order, 3); // far
		assertEquals(List.of(AKIBA, GINZA, YAESU), rows(bookmarks, R.id.shop_name));

		// Measuring again asks for a new fix, and the far order is applied again with the new
		// distances.
		bookmarks.findViewById(R.id.measure_distance_again).performClick();
		fix(bookmarks, 35.698353, 139.773114); // Akihabara
		assertEquals(List.of(GINZA, YAESU, AKIBA), rows(bookmarks, R.id.shop_name));
		assertEquals(List.of("3Km", "2Km", "5m"), rows(bookmarks, R.id.shop_location));
	}

	/** A tap fetches the shop by id and opens its detail, whose button removes it; the checked ones are deleted. */
	@Test
	public void bookmarkTabOpensTheShopAndDeletesTheChecked() {
		BloccoGourmetTabActivity tabs = openBookmarkTab();
		Activity bookmarks = tabs.getCurrentActivity();
		ListView list = (ListView) bookmarks.findViewById(R.id.list_bookmark);
		// Row 1 is AKIBA in the newest-first order. The shop is fetched by id in the background,
		// so the test waits for the started activity.
		list.performItemClick(null, 1, 1);
		waitUntil("the shop detail", () -> shadowOf(bookmarks).peekNextStartedActivity() != null);
		Intent detail = shadowOf(bookmarks).getNextStartedActivity();
		// the detail covers the tab screen (its ActivityGroup pauses the tab's activity)
		tabs.getLocalActivityManager().dispatchPause(false);
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		Activity shop = Robolectric.buildActivity(ShopDetailActivity.class, detail).setup().get();
		assertEquals(AKIBA, text(shop, R.id.shop_name_detail));
		assertEquals("JR秋葉原駅電気街口より徒歩3分", text(shop, R.id.shop_access));
		assertEquals("ブックマークから削除", text(shop, R.id.bookmark_clickable_text));
		// The label shows the shop as bookmarked, so clicking it deletes the bookmark.
		shop.findViewById(R.id.bookmark_clickable_text).performClick();
		assertEquals("ブックマークを1件削除しました", ShadowToast.getTextOfLatestToast());
		assertEquals("ブックマークに追加", text(shop, R.id.bookmark_clickable_text));

		tabs.getLocalActivityManager().dispatchResume(); // back to the list
		// Resuming reloads the list, so the bookmark removed in the detail is gone.
		assertEquals(List.of(YAESU, GINZA), rows(bookmarks, R.id.shop_name));
		for (int i = 0; i < 2; i++) {
			// Both remaining rows are checked for deletion before the delete button is pressed.
			list.getAdapter().getView(i, null, list).findViewById(R.id.delete_flag).performClick();
		}
		bookmarks.findViewById(R.id.delete_bookmarks).performClick();
		assertEquals("ブックマークを2件削除しました", ShadowToast.getTextOfLatestToast());
		// With no bookmarks left, the empty message replaces the list.
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.no_list_bookmark).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("グルメサーチ: ブックマーク (0) ", tabs.getTitle().toString());
	}

	/** The tab screen with three bookmarks, made a month apart, on its bookmark tab. */
	private static BloccoGourmetTabActivity openBookmarkTab() {
		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);
		// Each entry holds an id, name, latitude, longitude and how many days before now the
		// bookmark was created.
		Object[][] shops = { { "J000012", GINZA, 35.6717, 139.7650, 60 }, { "J000022", AKIBA, 35.6984, 139.7731, 30 },
				{ "J000001", YAESU, 35.6805, 139.7700, 0 } };
		for (Object[] s : shops) {
			ShopData shop = new ShopData();
			shop.id = (String) s[0];
			shop.name = (String) s[1];
			shop.latitude = (Double) s[2];
			shop.longitude = (Double) s[3];
			BookmarkExplorer.getBookmarkExplorer().addBookmark(shop);
			ContentValues daysAgo = new ContentValues();
			// 86400000 ms is one day, so an entry of 60 gives a created time 60 days back. The
			// update is matched by shop id.
			daysAgo.put(BookmarkColumns.CREATED, System.currentTimeMillis() - (Integer) s[4] * 86400000L);
			tabs.getContentResolver().update(BookmarkColumns.CONTENT_URI, daysAgo, BookmarkColumns.SHOP_ID + " = ?",
					new String[] { shop.id });
		}
		// Tab 1 is the bookmark tab.
		tabs.getTabHost().setCurrentTab(1);
		return tabs;
	}

	/** The location provider reports a fix to the activity's location manager. */
	private static void fix(Activity a, double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Idling lets the location callback run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Selection callbacks are posted, so the looper is idled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The star's image after a touch on it, from its resource id. */
	private static int touchStar(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.bookmark_star_clickable_area)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return shadowOf(((ImageView) row.findViewById(R.id.bookmark_star_on_list)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> rows(Activity bookmarks, int id) {
		ListView list = (ListView) bookmarks.findViewById(R.id.list_bookmark);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's view is built anew from the adapter, and the text of the given TextView
			// is read.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
