/*
 * Covers a shop's detail in two tests. The first starts the tab screen in launch mode 2, searches
 * a free word with no area, and opens the first result inside the search tab. It then checks the
 * texts, the photo loaded from the server, the coupon page in WebViewActivity and the shop page
 * handed to a browser, and expects three back presses to reach the exit confirm. The second
 * bookmarks a shop id the server does not know, opens the spot map centred on a nearby place, taps
 * the shop's pin and follows 詳細を表示 until the server's not-found message appears.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.maps.GourmetSearchActionSpotMapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A5: a result's detail (texts, photo, coupon page, shop page), back to the exit confirm; an unknown shop fetched by id. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {
	/** Loading TestSupport starts the server before any test of this class runs. */
	private static final String API = TestSupport.apiBaseUrl();

	@Test
	public void aResultsDetailShowsTheShopAndOpensItsCouponAndPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BloccoGourmetTabActivity.class);
		BloccoGourmetTabActivity tabs = Robolectric.buildActivity(BloccoGourmetTabActivity.class,
				intent.putExtra("LAUNCH_MODE", 2)).setup().get();
		// The search tab's activity; the result list and the detail are views inside it, so all
		// later lookups go through search.
		Activity search = tabs.getCurrentActivity();
		((EditText) search.findViewById(R.id.freeword)).setText("浜焼き");
		search.findViewById(R.id.area).performClick();
		// Item 3 leaves the area unset, so only the free word filters.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 指定なし
		search.findViewById(R.id.run).performClick();
		ListView list = (ListView) search.findViewById(R.id.list_shop);
		// The list gets its adapter only once the search returns.
		waitUntil("the result list", () -> list.getAdapter() != null);
		// The first row is shop J000001, as the coupon and shop URLs below confirm.
		list.performItemClick(null, 0, 0);

		assertEquals("海鮮居酒屋 浜焼き丸 八重洲店", text(search, R.id.shop_name_detail));
		assertEquals("居酒屋", text(search, R.id.genre_name_detail));
		assertEquals("朝獲れ海鮮の浜焼き", text(search, R.id.genre_description));
		assertEquals("八重洲口すぐ！宴会コース2500円から", text(search, R.id.shop_caption));
		assertEquals("JR東京駅八重洲中央口より徒歩2分", text(search, R.id.shop_access));
		assertEquals("東京都中央区八重洲1-5-3", text(search, R.id.shop_address));
		assertEquals("月～金 17:00～23:30 土 16:00～23:00", text(search, R.id.shop_hours));
		assertEquals("日、祝日", text(search, R.id.shop_holiday));
		ImageView photo = (ImageView) search.findViewById(R.id.shop_image);
		// The photo loads asynchronously and becomes visible only once it has arrived.
		waitUntil("the photo", () -> photo.getVisibility() == View.VISIBLE);
		assertEquals(238, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // pc/l, from the server

		Button coupon = (Button) search.findViewById(R.id.coupon);
		assertEquals("クーポンを見る", coupon.getText().toString());
		coupon.performClick();
		Intent toCoupon = shadowOf(search).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), toCoupon.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, toCoupon).setup().get();
		// WebViewActivity sets the WebView itself as its content, so it is the content frame's
		// first child.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The coupon URL is the API base, then "coupon/", then the shop id.
		assertEquals(API + "coupon/J000001", shadowOf(web).getLastLoadedUrl());

		search.findViewById(R.id.web).performClick();
		Intent toBrowser = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, toBrowser.getAction());
		// The shop page leaves the app through ACTION_VIEW rather than an in-app screen.
		assertEquals(Uri.parse(API + "shop/J000001"), toBrowser.getData());

		// Back: detail -> list -> conditions -> exit confirm.
		for (int i = 0; i < 3; i++) {
			tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了確認", shadowOf(confirm).getTitle().toString());
		// The condition view shows again in the same activity, because the list and the detail
		// replaced it in place.
		assertEquals(View.VISIBLE, search.findViewById(R.id.condition).getVisibility());
	}

	/** A shop gone from the server, by id from its map pin (詳細を表示): the server's error message is shown. */
	@Test
	public void anUnknownShopShowsTheServersMessage() {
		// The bookmark store has to be initialised before getBookmarkExplorer() is used.
		BookmarkExplorer.initialize(RuntimeEnvironment.getApplication());
		ShopData gone = new ShopData();
		gone.id = "J999999";
		gone.name = "閉店した店";
		gone.latitude = 35.681236;
		// The shop is 0.002° east of the place added below, at the same latitude.
		gone.longitude = 139.769125;
		BookmarkExplorer.getBookmarkExplorer().addBookmark(gone);
		ArrayList<LocationDataSerializable> places = new ArrayList<LocationDataSerializable>();
		places.add(new LocationDataSerializable(35.681236, 139.767125));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GourmetSearchActionSpotMapActivity.class);
		intent.putExtra("EXTRA_ADDRESS_LIST", places);
		Activity activity = Robolectric.buildActivity(GourmetSearchActionSpotMapActivity.class, intent).setup().visible().get();

		// The place is the centre at zoom 16; the shop is 0.002° east: 256 * 2^16 * 0.002 / 360 = 93 px.
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		long now = SystemClock.uptimeMillis();
		// Half the width plus the 93 px offset derived above puts the touch on the shop's pin.
		float x = map.getWidth() / 2f + 93;
		float y = map.getHeight() / 2f - 4;
		// Down and up with the same time and point make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("閉店した店", shadowOf(pin).getTitle().toString());
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 詳細を表示

		String message = "店舗ID「J999999」の店舗は見つかりません。";
		// The lookup by id is asynchronous, so the wait lasts until the latest alert carries the
		// server's message.
		waitUntil("the error alert", () -> message.equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
