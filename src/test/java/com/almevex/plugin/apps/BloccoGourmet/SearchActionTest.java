/*
 * Drives the search action under Robolectric. A settings screen gathers a genre and budgets from
 * picker activities and saves them as a host command. A broadcast then starts the search service,
 * which opens the tab screen with its results and posts notifications. The widget's intent runs
 * the same search once more. The private search helper is the shared step: it starts the service
 * the last broadcast or screen asked for, holds its background work until the start returns, waits
 * until the service stops itself, and returns the tab-screen intent.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.pressHostButton;
import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetTabActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.BudgetCodeActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.DisplayWidgetResultActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.GenreCodeActivity;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.ActionContext;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The search action: genre and budget pickers (B2), run by the host (B4), again from the widget (B5). */
@RunWith(RobolectricTestRunner.class)
public class SearchActionTest {
	/** Loading TestSupport starts the replacement API server. */
	private static final String API = TestSupport.apiBaseUrl();

	/**
	 * The same application object receives the broadcasts, and its shadow records the started
	 * activities, services and notifications that the helpers read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** B2: the search's genre and budgets come from their pickers and are saved. */
	@Test
	public void genreAndBudgetPickersAreSaved() {
		// setup() runs create, start and resume, so the views exist before any click.
		GourmetSearchActionActivity a = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		a.findViewById(R.id.action_settings_select_search).performClick();

		a.findViewById(R.id.action_settings_input_search_genre).performClick();
		// The shadow keeps the request for a result, and its intent serves twice: it builds the
		// picker, and it is matched when the result comes back.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		GenreCodeActivity genres = Robolectric.buildActivity(GenreCodeActivity.class, pick.intent).setup().get();
		ListView list = (ListView) genres.findViewById(R.id.list_genre);
		// The picker fills its list in the background, so the adapter stays null until the looper
		// has run the result.
		waitUntil("the genres", () -> list.getAdapter() != null);
		list.performItemClick(null, 1, 1); // 居酒屋, after 指定なし
		// receiveResult hands the picker's result intent to onActivityResult, as the framework
		// would after the picker finishes; the button label is set from it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(genres).getResultIntent());
		assertEquals("居酒屋", ((Button) a.findViewById(R.id.action_settings_input_search_genre)).getText());

		a.findViewById(R.id.action_settings_input_search_budget).performClick();
		pick = shadowOf(a).getNextStartedActivityForResult();
		BudgetCodeActivity budgets = Robolectric.buildActivity(BudgetCodeActivity.class, pick.intent).setup().get();
		ListView rows = (ListView) budgets.findViewById(R.id.list_budget);
		waitUntil("the budgets", () -> rows.getAdapter() != null);
		for (int i = 1; i <= 2; i++) {
			// Rows 1 and 2 are each clicked with a real row view from getView, unlike the single
			// genre click.
			rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		}
		// The chosen rows are handed back only when the submit button is pressed.
		budgets.findViewById(R.id.submit_condition).performClick();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(budgets).getResultIntent());
		assertEquals("1001～2000円, 2001～3000円",
				((Button) a.findViewById(R.id.action_settings_input_search_budget)).getText());

		pressHostButton(a, "保存");
		// Prefixing a scheme and host turns the command's query string into a URI, so Uri can read
		// its parameters. Codes, not names, are saved, and budget keys are numbered from 0 in the
		// order chosen.
		Uri saved = Uri.parse("host://plan/?" + shadowOf(a).getResultIntent().getStringExtra("COMMAND"));
		assertEquals("search", saved.getQueryParameter("actionType"));
		assertEquals("G001", saved.getQueryParameter("KEY_SEARCH_GENRE_CODE"));
		assertEquals("B002", saved.getQueryParameter("KEY_SEARCH_BUDGET_CODE_0"));
		assertEquals("B003", saved.getQueryParameter("KEY_SEARCH_BUDGET_CODE_1"));
	}

	/** B4 + B5: inputs' data, genre, two budgets and the distance order -> results, widget, notice. */
	@Test
	public void searchActionShowsTheResultsAndTheWidgetRunsItAgain() {
		// The broadcast carries the keyword and location as XML data items, the genre and budget
		// codes with their display names, and sort order 1.
		app.sendBroadcast(new Intent("com.almevex.output.ACTION").putExtra("actionType", "search")
				.putExtra("data_search_keyword", "<data format=\"8192\"><text>八重洲</text></data>")
				.putExtra("data_search_location",
						"<data format=\"2\"><location lat=\"35.681236\" lon=\"139.767125\" address=\"東京駅\"/></data>")
				.putExtra("KEY_SEARCH_GENRE_CODE", "G001").putExtra("KEY_SEARCH_GENRE_NAME", "居酒屋")
				.putExtra("KEY_SEARCH_BUDGET_CODE_0", "B002").putExtra("KEY_SEARCH_BUDGET_NAME_0", "1001～2000円")
				.putExtra("KEY_SEARCH_BUDGET_CODE_1", "B003").putExtra("KEY_SEARCH_BUDGET_NAME_1", "2001～3000円")
				.putExtra("KEY_SEARCH_SORT_ORDER", "1"));
		Intent shown = search();
		GourmetSearchCondition c = ((ActionContext) shown.getSerializableExtra("EXTRA_ACTION_CONTEXT")).getCondition();
		// The condition's string form plus its order is kept so that the widget's rerun can be
		// compared with it as a whole.
		String asked = c + c.order;
		assertEquals("八重洲", c.freeword);
		assertEquals(Constants.AREA_SEARCH_TYPE.SPOT_LOCATION, c.areaSearchType);
		assertEquals(35.681236, c.latitude, 1e-9);
		assertEquals("G001", c.getGenreCode());
		// The list's string form shows the budget names, in the order of their numbered extras.
		assertEquals("[1001～2000円, 2001～3000円]", String.valueOf(c.budgetCodeList));
		assertEquals("1", c.order);

		// the tab screen opens on the search tab with the delivered results, nearest first
		BloccoGourmetTabActivity tabs = Robolectric.buildActivity(BloccoGourmetTabActivity.class, shown)
				.setup().get();
		// The result list lives in the tab's embedded activity, not in the tab screen itself.
		ListView list = (ListView) tabs.getCurrentActivity().findViewById(R.id.list_shop);
		assertEquals(List.of("海鮮居酒屋 浜焼き丸 八重洲店", "魚河岸酒場 八重洲店", "居酒屋 とりまる 八重洲店"),
				names(list.getAdapter()));
		// Three hits were delivered and all three are shown, hence 3/3.
		assertEquals("グルメサーチ: 検索結果 3/3 件", tabs.getTitle().toString());
		TextView distance = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance_value);
		// The label begins with the location's address attribute. The full text is passed as the
		// assertion message so that a failure shows it.
		assertTrue(distance.getText().toString(), distance.getText().toString().startsWith("東京駅から "));

		// the widget output and the notification that reopens the results
		Intent widget = null;
		// Each content intent is unwrapped to the intent it would fire. The short class names are
		// sorted, so the check does not depend on posting order.
		List<String> opened = new ArrayList<String>();
		for (Notification n : notifications()) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			opened.add(tap.getComponent().getShortClassName());
			// The widget's intent is picked out by its action and kept for the rerun below.
			widget = "com.almevex.output.IGACTION".equals(tap.getAction()) ? tap : widget;
		}
		opened.sort(null);
		assertEquals(List.of(".activity.BloccoGourmetTabActivity",
				".activity.DisplayWidgetResultActivity"), opened);

		// B5: the widget's command runs the same search again, with no new output
		Robolectric.buildActivity(DisplayWidgetResultActivity.class, widget).setup();
		// Opening the widget's result screen starts the search service again, and search() runs
		// it.
		Intent again = search();
		ActionContext ac = (ActionContext) again.getSerializableExtra("EXTRA_ACTION_CONTEXT");
		assertEquals(asked, ac.getCondition() + ac.getCondition().order);
		assertEquals(3, ac.getResult().resultsReturned);
		assertEquals("魚河岸酒場 八重洲店", ac.getResult().resultsShopList.get(1).name);
		// The manager's list spans the whole test, so a count of two means the rerun left the
		// first run's two notifications as they were.
		assertEquals(2, notifications().size());
	}

	/** B4: the location as a station, a geo tag or plain text; a keyword that is no format XML. */
	@Test
	public void locationFormsAndAPlainKeyword() {
		// Three location forms share one loop: a station, a geo tag and plain text that is not
		// XML. The geo row's spot name is an address that is not in the input, so it is derived
		// from the coordinates.
		String[][] forms = {
				// location, keyword, latitude, spot name, nearest hit
				{ "<data format=\"8\"><station name=\"有楽町\"/></data>", "ラーメン", "35.675069", "有楽町",
						"有楽町 中華そば 春木" },
				{ "<data format=\"262144\"><geo lat=\"35.6918\" lon=\"139.7709\"/></data>", "酒場", "35.6918",
						"東京都千代田区鍛冶町2丁目13", "神田 大衆酒場 まる吉" },
				{ "秋葉原", "つけ麺", "35.698353", "秋葉原", "秋葉原 らーめん 電光石火" } };
		for (String[] f : forms) {
			// Only location and keyword are sent, so the genre code stays null.
			app.sendBroadcast(new Intent("com.almevex.output.ACTION").putExtra("actionType", "search")
					.putExtra("data_search_location", f[0]).putExtra("data_search_keyword", f[1]));
			ActionContext ac = (ActionContext) search().getSerializableExtra("EXTRA_ACTION_CONTEXT");
			GourmetSearchCondition c = ac.getCondition();
			assertEquals(f[1], c.freeword);
			assertEquals(Double.parseDouble(f[2]), c.latitude, 1e-9);
			assertEquals(f[3], c.spotName);
			assertNull(c.getGenreCode());
			// Only the first hit is checked, which is the nearest one around that location.
			assertEquals(f[4], ac.getResult().resultsShopList.get(0).name);
		}
	}

	/** Runs the search service the receiver or the widget started; returns the tab screen it opens. */
	private Intent search() {
		// A list lets the lambda hand out the started service, because a local variable assigned
		// inside it would have to be effectively final.
		List<GourmetSearchActionSearchService> started = new ArrayList<GourmetSearchActionSearchService>();
		// Inside holdBackgroundWork the start command runs while its AsyncTasks are only queued.
		// The service therefore cannot have stopped itself yet, and the queued tasks run right
		// after.
		TestSupport.holdBackgroundWork(() -> { // the search waits, so the service must not stop yet
			started.add(TestSupport.runStartedService(GourmetSearchActionSearchService.class));
			assertFalse(shadowOf(started.get(0)).isStoppedBySelf());
		});
		GourmetSearchActionSearchService service = started.get(0);
		// The service stops itself only after the search has finished.
		waitUntil("the search result", () -> shadowOf(service).isStoppedBySelf());
		// The tab screen is read from the application's shadow, because the service, not an
		// activity, started it.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(BloccoGourmetTabActivity.class.getName(), shown.getComponent().getClassName());
		// 0 is the default, so an intent without the extra fails this check.
		assertEquals(5, shown.getIntExtra("LAUNCH_MODE", 0));
		return shown;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Reads each item's name in adapter order; an item that is not ShopData fails the cast.
	 */
	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((ShopData) adapter.getItem(i)).name);
		}
		return names;
	}
}
