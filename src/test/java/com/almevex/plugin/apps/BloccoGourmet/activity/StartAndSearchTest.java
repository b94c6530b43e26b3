/*
 * Drives the app under Robolectric against a local HTTP server and checks four things: start-up
 * stores three master lists and opens two tabs, failed start-up loads give one connection-error
 * alert and write no file, the HTTP client follows a relative redirect without logging
 * credentials, and searches made through the search tab list the right shops. The tests share one
 * server whose URL is in API, and one test stops it, so it restarts it in a finally block before
 * ending. Work in the background is awaited by polling with waitUntil, and the main looper is
 * idled so that posted UI tasks such as dialogs run before assertions. The helpers tabText and
 * alerts read a tab's label and count the alert dialogs shown with a given title.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.http.RestClient;
import com.almevex.plugin.apps.BloccoGourmet.http.RestResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A1 start-up against the replacement API server, and A2 a keyword + genre search. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSearchTest {
	/** Loading TestSupport starts the server before any test of this class runs. */
	private static final String API = TestSupport.apiBaseUrl();

	/** A1: the launcher loads the three masters, saves them and opens the tab screen. */
	@Test
	public void startUpSavesTheMastersAndOpensTheTabs() throws Exception {
		// Each master file the app saved must equal, byte for byte, what the server gives for the
		// same request now, which shows the app stored the answer unchanged.
		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);

		// Pairs of the file name the app saves under and the path segment of the master request
		// that fills it.
		String[][] masters = { { "areas.xml", "small_area" }, { "genres.xml", "genre" }, { "budgets.xml", "budget" } };
		for (String[] m : masters) {
			// The server only checks that some key is present, so this placeholder gets the master
			// list and not the error answer.
			URL answer = new URL(API + "hotpepper/" + m[1] + "/v1/?key=YOUR_API_KEY");
			// Both streams are closed by the try block; the file name is passed as the assertion
			// message so a failure names the master.
			try (InputStream saved = tabs.openFileInput(m[0]); InputStream served = answer.openStream()) {
				assertArrayEquals(m[0], served.readAllBytes(), saved.readAllBytes());
			}
		}
		// Two tabs, labelled search and bookmarks, with the search screen as the current child
		// activity.
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertEquals("検索", tabText(tabs, 0));
		assertEquals("ブックマーク", tabText(tabs, 1));
		assertEquals(BloccoGourmetSearchActivity.class, tabs.getCurrentActivity().getClass());

		// started with no extras at all, as from the home screen, it opens the same tabs
		tabs = Robolectric.buildActivity(BloccoGourmetTabActivity.class).setup().get();
		assertEquals(2, tabs.getTabWidget().getTabCount());
	}

	/** Server unreachable, or up but answering an error status: one alert, and no master saved. */
	@Test
	public void serverDownGivesOneConnectionErrorAlert() throws Exception {
		// With the server stopped every connection is refused, so all three master loads fail.
		TestSupport.stopApiServer();
		try {
			Robolectric.buildActivity(BloccoGourmetActivity.class).setup();
			waitUntil("the connection error alert", () -> alerts("接続エラー") == 1);
			// The pause lets the other two failing loads finish, so a second alert, if one were
			// shown, is already posted when the looper is idled and the count checked.
			Thread.sleep(300); // the other two loads fail too
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, alerts("接続エラー"));

			// The second half covers a server that is up but answers an error status.
			TestSupport.startApiServer();
			TestSupport.apiServerUnavailable();
			Activity start = Robolectric.buildActivity(BloccoGourmetActivity.class).setup().get();
			// ShadowDialog keeps the dialogs shown earlier in this test, so a count of 2 means
			// exactly one new alert.
			waitUntil("the connection error alert", () -> alerts("接続エラー") == 2);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			// An empty file list means no master was saved from an error answer.
			assertEquals(List.of(), List.of(start.fileList()));
		} finally {
			// Restarting here, even after a failed assertion, keeps the server up for the tests
			// that run later.
			TestSupport.startApiServer();
		}
	}

	/** The client follows a 302 to a relative path, and its debug log shows no credentials. */
	@Test
	public void aRedirectToARelativePathIsFollowedAndCredentialsAreNotLogged() throws Exception {
		// Port 0 lets the system choose a free port, read back from getAddress below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "moved here".getBytes(StandardCharsets.UTF_8);
			// Only /old redirects, to a relative Location; a response length of -1 sends the 302
			// with no body.
			if (exchange.getRequestURI().getPath().equals("/old")) {
				exchange.getResponseHeaders().set("Location", "/new?a=1");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			// The secrets in the Authorization and Cookie headers are distinctive strings, so any
			// log line that contains either one is caught below.
			RestResponse response = new RestClient(HttpConstants.REST_TYPE.GET).doRequest(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/old",
					Map.of("Authorization", "Basic c2VjcmV0", "Cookie", "session=s3cr3t"));
			// A 200 with the body of /new shows the relative Location was resolved against the
			// same host and port and followed.
			assertEquals(200, response.getStatusCode());
			assertEquals("moved here", new String(response.getContent().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
		// ShadowLog holds every Log call made during this test, including the client's debug
		// lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("c2VjcmV0") || item.msg.contains("s3cr3t"));
		}
	}

	/**
	 * A2: free word "東京" and no place, paged to the end and back to the conditions; then free
	 * word "海鮮" and genre 居酒屋, through the search tab's own UI.
	 */
	@Test
	public void keywordAndGenreSearchListsTheMatchingShops() {
		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);
		Activity search = tabs.getCurrentActivity();

		((EditText) search.findViewById(R.id.freeword)).setText("東京");
		search.findViewById(R.id.area).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 指定なし
		search.findViewById(R.id.run).performClick();
		ListView list = (ListView) search.findViewById(R.id.list_shop);
		waitUntil("the first page", () -> list.getAdapter() != null);
		// 25 shops match; the first page holds the server's default 20 plus a footer row, giving
		// 21.
		assertEquals(21, list.getAdapter().getCount()); // 20 shops and the footer
		// The footer is selected and drawn again while the next page is still loading; the 25
		// distinct ids checked later show the second page (5 shops from start 21) was appended
		// only once.
		TestSupport.holdBackgroundWork(() -> {
			list.setSelection(20); // scrolled down to the footer
			shadowOf(Looper.getMainLooper()).idle();
			list.getAdapter().getView(20, null, list); // and drawn again before its page is in
		});
		// Opening a shop's detail while the page loads, then going back, must still leave the full
		// list in place.
		list.performItemClick(null, 0, 0); // a shop's detail, while the page is on its way
		// The title counts loaded against available shops, so 25/25 means the last page is in.
		waitUntil("the last page", () -> tabs.getTitle().toString().startsWith("グルメサーチ: 検索結果 25/25 件"));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // to the list
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((ShopData) list.getAdapter().getItem(i)).id);
		}
		assertEquals(25, list.getAdapter().getCount()); // no footer left
		assertEquals(25, ids.size());
		// A second back key leaves the list for the search conditions, where the next search is
		// set up.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // to the conditions

		((EditText) search.findViewById(R.id.freeword)).setText("海鮮");

		search.findViewById(R.id.genre).performClick();
		// Robolectric records the started activity without running it, so the genre picker is
		// built here from the captured intent.
		Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
		GenreCodeActivity genres = Robolectric.buildActivity(GenreCodeActivity.class, pick).setup().get();
		ListView genreList = (ListView) genres.findViewById(R.id.list_genre);
		// Every row is checked and the row named 居酒屋 is clicked, which sets the picker's result
		// intent.
		for (int i = 0; i < genreList.getCount(); i++) {
			if ("居酒屋".equals(((Genre) genreList.getItemAtPosition(i)).name)) {
				genreList.performItemClick(null, i, i);
			}
		}
		// As the tab's ActivityGroup would: the result goes to the child that asked for it.
		shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(genres).getResultIntent());

		search.findViewById(R.id.run).performClick();
		// Three hits fit on one page, so the list has no footer and the count is exactly 3.
		waitUntil("the result list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((ShopData) adapter.getItem(i)).name);
		}
		// The names must match the server's answer order exactly.
		assertEquals(List.of("海鮮居酒屋 浜焼き丸 八重洲店", "魚河岸酒場 八重洲店", "梅田 海鮮酒場 うおいち"), names);
		assertEquals("グルメサーチ: 検索結果 3/3 件", tabs.getTitle().toString());
		// The row's icon is the shop's photo, downloaded from the server.
		ImageView icon = (ImageView) adapter.getView(0, null, list).findViewById(R.id.shop_icon);
		waitUntil("the list icon", () -> icon.getDrawable() != null);
		// 64 is the width of the server's mobile_s photo, the only size it serves that is 64
		// pixels wide, so the row shows that photo.
		assertEquals(64, icon.getDrawable().getIntrinsicWidth());
	}

	/**
	 * A tab's label is the title TextView inside its indicator view.
	 */
	private static String tabText(BloccoGourmetTabActivity tabs, int index) {
		return ((TextView) tabs.getTabWidget().getChildTabViewAt(index)
				.findViewById(android.R.id.title)).getText().toString();
	}

	/**
	 * Counts every AlertDialog shown so far in this test whose title equals the given text; a
	 * missing title becomes "null" through String.valueOf and never matches.
	 */
	private static int alerts(String title) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				n++;
			}
		}
		return n;
	}
}
