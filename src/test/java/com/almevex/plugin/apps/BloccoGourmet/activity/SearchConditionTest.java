/*
 * Drives SearchConditionActivity and its picker screens as a user would, then checks the shops
 * that SearchResultActivity lists. answer() builds each picker from the intent its caller started
 * for a result, lets a lambda tap rows through tap(), and hands the result back with
 * receiveResult. pickArea applies the same steps recursively, one area level per screen. search()
 * presses run, waits for the result screen's intent and builds that screen. The two ids()
 * overloads turn a result list or plain numbers into shop-id strings for comparison. Each test
 * first goes through TestSupport.startUp, so the masters are loaded before the condition screen
 * opens.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A8: SearchConditionActivity's conditions reach the search, whose result SearchResultActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class SearchConditionTest {
	/**
	 * Initialising this field loads TestSupport, so its static set-up runs before any test in the
	 * class.
	 */
	private static final String API = TestSupport.apiBaseUrl();

	/** Area (large -> middle -> small), budgets (two at most), genre and free word each narrow the result. */
	@Test
	public void eachConditionReachesTheSearch() {
		Activity condition = openCondition();
		// One name per level: large area, middle area, small area; area_value shows only the
		// deepest choice.
		area(condition, "東京", "東京・丸の内・大手町", "八重洲・日本橋・京橋");
		assertEquals("八重洲・日本橋・京橋", text(condition, R.id.area_value));
		// The area alone narrows the result to shops 1 to 6.
		assertEquals(ids(1, 2, 3, 4, 5, 6), ids(search(condition).get()));

		// At most two budgets can be checked, so the third tap is refused and the first two stay.
		budgets(condition, "2001～3000円", "3001～4000円", "1001～2000円");
		assertEquals("どれか1つ選択を外して下さい", ShadowToast.getTextOfLatestToast()); // the third is refused
		assertEquals("2001～3000円\n3001～4000円", text(condition, R.id.budget_value));
		// The area and both budgets together leave shops 1, 4, 5 and 6.
		assertEquals(ids(1, 4, 5, 6), ids(search(condition).get()));

		genre(condition, "居酒屋");
		// Adding the genre leaves shops 1 and 5.
		assertEquals(ids(1, 5), ids(search(condition).get()));

		EditText word = (EditText) condition.findViewById(R.id.freeword);
		word.performClick(); // clears the prompt
		word.setText("浜焼き"); // typed, and run with no action key
		// The typed word reaches the search even though no editor action was sent.
		assertEquals(ids(1), ids(search(condition).get()));
		word.setText("地酒");
		// The word is also taken when it is confirmed with the Done action.
		word.onEditorAction(EditorInfo.IME_ACTION_DONE);
		SearchResultActivity result = search(condition).get();
		assertEquals(ids(5), ids(result));
		assertEquals("全1件中 1件", text(result, R.id.results_returned));

		((ListView) result.findViewById(R.id.list_shop)).performItemClick(null, 0, 0);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("魚河岸酒場 八重洲店", ((ShopData) detail.getSerializableExtra("SHOP")).name);
	}

	/**
	 * 指定なし in the area, genre and budget pickers drops the filter: the full result, paged
	 * without repeats and with no footer at the end, and paged the same way again after a shop's
	 * detail.
	 */
	@Test
	public void notSpecifiedSendsNoFilterAndPagingBringsTheRest() {
		Activity condition = openCondition();
		// "東京" is tapped twice: first as the large area, then as the header row on the next level
		// that selects the large area itself.
		area(condition, "東京", "東京"); // the large area itself
		genre(condition, "居酒屋");
		budgets(condition, "～1000円");
		// pickArea finds 指定なし in the header list, so one level is enough.
		area(condition, "指定なし");
		genre(condition, "指定なし");
		// Tapping the only checked budget again unchecks it, which leaves no budget filter.
		budgets(condition, "～1000円"); // unchecked: none left
		for (int id : new int[] { R.id.area_value, R.id.genre_value, R.id.budget_value }) {
			assertEquals("指定なし", text(condition, id));
		}
		ActivityController<SearchResultActivity> shown = search(condition);
		SearchResultActivity result = shown.get();
		ListView list = (ListView) result.findViewById(R.id.list_shop);
		// The second pass runs after a round trip to a detail and a resume; it expects the list
		// back at its first 20 and pages it to 30 again.
		for (int pass = 0; pass < 2; pass++) {
			assertEquals("全30件中 20件", text(result, R.id.results_returned));
			// getView(20) redraws the footer while its page is still pending; the exact 1 to 30
			// list checked afterwards would show repeats if that redraw added the page twice.
			TestSupport.holdBackgroundWork(() -> {
				list.setSelection(20); // scrolled down to the footer
				shadowOf(Looper.getMainLooper()).idle();
				list.getAdapter().getView(20, null, list); // and drawn again before its page is in
			});
			waitUntil("the next page", () -> text(result, R.id.results_returned).equals("全30件中 30件"));
			shadowOf(Looper.getMainLooper()).idle();
			// rangeClosed gives 1 to 30, so the list must hold J000001 to J000030 in order and no
			// footer row after the last page.
			assertEquals(ids(IntStream.rangeClosed(1, 30).toArray()), ids(result));

			// Position 29 is the last of the 30 shops.
			list.performItemClick(null, 29, 29); // a shop's detail, then back
			assertEquals(ShopDetailActivity.class.getName(),
					shadowOf(result).getNextStartedActivity().getComponent().getClassName());
			// Coming back from the detail cycles the result screen through pause to resume.
			shown.pause().stop().restart().resume();
		}
	}

	/** Checks made in the budget picker stay when it comes back to the front, and the limit with them. */
	@Test
	public void budgetChecksSurviveARestart() {
		Activity condition = openCondition();
		// The picker is opened by hand rather than through budgets(), so its controller can be
		// restarted before submitting.
		condition.findViewById(R.id.budget).performClick();
		Intent asked = shadowOf(condition).getNextStartedActivityForResult().intent;
		ActivityController<BudgetCodeActivity> shown = Robolectric.buildActivity(BudgetCodeActivity.class, asked).setup();
		BudgetCodeActivity picker = shown.get();
		assertTrue(tap(picker, R.id.list_budget, R.id.budget_name, "2001～3000円"));
		// The restart comes after one check, so both the checked row and the limit of two must
		// survive it.
		shown.pause().stop().restart().start().resume();
		assertTrue(tap(picker, R.id.list_budget, R.id.budget_name, "3001～4000円"));
		assertTrue(tap(picker, R.id.list_budget, R.id.budget_name, "1001～2000円"));
		assertEquals("どれか1つ選択を外して下さい", ShadowToast.getTextOfLatestToast()); // the third is refused
		picker.findViewById(R.id.submit_condition).performClick();
		// Hands the picker's result back to the condition screen, as answer() does.
		shadowOf(condition).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("2001～3000円\n3001～4000円", text(condition, R.id.budget_value));
	}

	/** Cancelling the wait for the current location's fix cancels that search. */
	@Test
	public void cancellingTheWaitForAFixCancelsTheSearch() {
		Activity condition = openCondition();
		condition.findViewById(R.id.area).performClick();
		// Item 0 starts a search around the current location.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 現在地周辺
		condition.findViewById(R.id.run).performClick();
		// The latest dialog is the wait for a fix; cancelling it must also withdraw the location
		// requests.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) condition.getSystemService(Context.LOCATION_SERVICE);
		// Neither provider may still hold a location request after the cancel.
		assertEquals(List.of(), shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER));
		assertEquals(List.of(), shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER));
	}

	/** A spot chosen in GeoCoderActivity is kept and searched around, and the result screen gets it. */
	@Test
	public void chosenSpotIsSearchedAround() {
		Activity condition = openCondition();
		condition.findViewById(R.id.area).performClick();
		// Item 1 lets the user choose a spot by name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // スポットを指定
		answer(condition, GeoCoderActivity.class, geocoder -> {
			((EditText) geocoder.findViewById(R.id.edit_location_name)).setText("東京");
			geocoder.findViewById(R.id.btn_geocoding).performClick();
			ListView spots = (ListView) geocoder.findViewById(R.id.result);
			// Geocoding is asynchronous; the list gets its adapter only when candidates arrive.
			waitUntil("the candidates", () -> spots.getAdapter() != null);
			spots.performItemClick(null, 0, 0);
			// Item 1 of the candidate's dialog confirms the spot.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 決定
		});
		assertEquals("東京駅 周辺", text(condition, R.id.area_value));

		SearchResultActivity result = search(condition).get();
		// Shops 1-23 lie within range 5 (3 km) of Tokyo station, nearest first.
		assertEquals("全23件中 20件", text(result, R.id.results_returned));
		// J000009 is the nearest of the 23 shops to the spot.
		assertEquals("J000009", ids(result).get(0));
		// The result screen receives the search type and the chosen spot's coordinates as extras.
		assertEquals(Constants.AREA_SEARCH_TYPE.SPOT_LOCATION, result.getIntent().getSerializableExtra("AREA_SEARCH_TYPE"));
		assertEquals(35.681236, result.getIntent().getDoubleExtra("LATITUDE", 0), 1e-6);
		assertEquals(139.767125, result.getIntent().getDoubleExtra("LONGITUDE", 0), 1e-6);
	}

	/** The condition screen (as SearchResultActivity's menu opens it), the masters loaded at start-up. */
	private static Activity openCondition() {
		// startUp's return value is ignored; it is called so the masters are loaded before the
		// condition screen opens.
		TestSupport.startUp(null);
		return Robolectric.buildActivity(SearchConditionActivity.class).setup().get();
	}

	private static void area(Activity condition, String... path) {
		condition.findViewById(R.id.area).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // エリアを指定
		pickArea(condition, path);
	}

	/** Taps each name in turn, a level deeper each time: in the header (指定なし, the area itself) or the list. */
	private static void pickArea(Activity caller, String... path) {
		answer(caller, AreaCodeActivity.class, picker -> {
			// The header row is tried first; if the name is not there it must be in the list, or
			// the test fails.
			if (!tap(picker, R.id.list_area_header, R.id.area_name, path[0])) {
				assertTrue(tap(picker, R.id.list_area, R.id.area_name, path[0]));
			}
			// A picker that is finishing took its choice at this level; otherwise it has started
			// the next level's picker, which the recursion answers with the rest of the path. A
			// path too short to reach a final choice fails at path[0].
			if (!picker.isFinishing()) {
				pickArea(picker, Arrays.copyOfRange(path, 1, path.length));
			}
		});
	}

	private static void genre(Activity condition, String name) {
		condition.findViewById(R.id.genre).performClick();
		answer(condition, GenreCodeActivity.class, picker ->
				assertTrue(tap(picker, R.id.list_genre, R.id.genre_name, name)));
	}

	/** Taps each budget (checks or unchecks it), then submits. */
	private static void budgets(Activity condition, String... names) {
		condition.findViewById(R.id.budget).performClick();
		answer(condition, BudgetCodeActivity.class, picker -> {
			for (String name : names) {
				assertTrue(tap(picker, R.id.list_budget, R.id.budget_name, name));
			}
			picker.findViewById(R.id.submit_condition).performClick();
		});
	}

	/** Opens the screen the caller asked for, lets the user act on it, and hands its result back. */
	private static <T extends Activity> void answer(Activity caller, Class<T> type, Consumer<T> user) {
		// Taking the recorded request consumes it, so successive calls answer pending requests in
		// the order they were made.
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		T screen = Robolectric.buildActivity(type, asked).setup().get();
		user.accept(screen);
		// The result code and intent are read after the user's actions, so they hold whatever the
		// screen set, such as after submit.
		shadowOf(caller).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Taps the row showing the text; false if no row shows it. */
	private static boolean tap(Activity a, int listId, int textId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		// Each row is inflated fresh with a null convertView; the search stops at the first match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
				list.performItemClick(row, i, i);
				return true;
			}
		}
		return false;
	}

	private static ActivityController<SearchResultActivity> search(Activity condition) {
		condition.findViewById(R.id.run).performClick();
		// the pickers' intents are recorded too: wait for the result screen's
		waitUntil("the result screen", () -> shadowOf(condition).peekNextStartedActivity().getComponent()
				.getClassName().equals(SearchResultActivity.class.getName()));
		// The wait above confirmed that the next recorded start is the result screen; this takes
		// it.
		Intent shown = shadowOf(condition).getNextStartedActivity();
		return Robolectric.buildActivity(SearchResultActivity.class, shown).setup();
	}

	/** The rows listed: the shops, and null for the footer. */
	private static List<String> ids(SearchResultActivity result) {
		ListView list = (ListView) result.findViewById(R.id.list_shop);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((ShopData) list.getAdapter().getItem(i)).id);
		}
		return ids;
	}

	private static List<String> ids(int... numbers) {
		List<String> ids = new ArrayList<String>();
		for (int n : numbers) {
			// The number is zero-padded to six digits, so 9 becomes "J000009".
			ids.add(String.format("J%06d", n));
		}
		return ids;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
