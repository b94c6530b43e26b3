/*
 * Exercises the event plug-in under Robolectric, with one bookmark added before each test. The
 * settings test drives the spinners, the bookmark picker and the save, cancel and edit paths,
 * reading saved values back by parsing the COMMAND query string. The service test starts and stops
 * plans through one ServiceController, feeds location fixes, counts the eventcast broadcasts they
 * cause and asks the bound binder whether a plan fired; its steps build on one another, so their
 * order matters.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.deliverFix;
import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.pressHostButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.almevex.plugin.BloccoEventManager;
import com.almevex.plugin.BloccoInputManager;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.BookmarkListActivity;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.format2.BloccoFormatManager;
import com.almevex.plugin.format2.data.LocationFD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The event plug-in: its settings screen (B6) and its service as the host runs it (B7). */
@RunWith(RobolectricTestRunner.class)
public class EventPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A bookmark some 300 m from Tokyo station. */
	@Before
	public void bookmark() {
		ShopData shop = new ShopData();
		shop.id = "J000001";
		shop.name = "浜焼き丸";
		shop.address = "東京都中央区八重洲1-5-3";
		shop.latitude = 35.6805;
		shop.longitude = 139.7700;
		// Initialized with the application before the singleton is fetched.
		BookmarkExplorer.initialize(app);
		BookmarkExplorer.getBookmarkExplorer().addBookmark(shop);
	}

	/** B6: range and interval, a shop from the bookmarks, the single app, save, edit and cancel. */
	@Test
	public void eventSettingsSaveAndEdit() {
		GourmetSearchEventActivity a = Robolectric.buildActivity(GourmetSearchEventActivity.class).setup().get();
		Spinner range = (Spinner) a.findViewById(R.id.range);
		Spinner interval = (Spinner) a.findViewById(R.id.interval);
		assertEquals("100", range.getSelectedItem());
		assertEquals("3", interval.getSelectedItem());
		// Range position 7 gives 500 and interval position 4 gives 10, as the saved command shows
		// below.
		range.setSelection(7);
		interval.setSelection(4);
		// Idling lets the spinners' selection callbacks run before anything reads them.
		shadowOf(Looper.getMainLooper()).idle();

		a.findViewById(R.id.single_app).performClick();
		Intent single = shadowOf(a).getNextStartedActivity();
		assertEquals(BloccoGourmetActivity.class.getName(), single.getComponent().getClassName());
		assertEquals(1, single.getIntExtra("LAUNCH_MODE", 0));

		// the shop is picked from the bookmark list in event mode
		a.findViewById(R.id.shop_select).performClick();
		ShadowActivity.IntentForResult select = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BookmarkListActivity.class.getName(), select.intent.getComponent().getClassName());
		// MODE 1 is how the settings screen asks the bookmark list for event mode.
		assertEquals(1, select.intent.getIntExtra("MODE", 0));
		BookmarkListActivity list = Robolectric.buildActivity(BookmarkListActivity.class, select.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) list.findViewById(R.id.list_bookmark);
		// Tapping row 0, the only bookmark, sets a result and finishes the list.
		rows.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		// The list's result code and intent are handed back as onActivityResult would receive
		// them, which puts the shop name on the button.
		shadowOf(a).receiveResult(select.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("浜焼き丸", ((Button) a.findViewById(R.id.shop_select)).getText());

		pressHostButton(a, "保存");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String command = shadowOf(a).getResultIntent().getStringExtra("COMMAND");
		// A dummy scheme and host let Uri parse the command as a query string.
		Uri saved = Uri.parse("host://plan/?" + command);
		assertEquals("500", saved.getQueryParameter("range"));
		assertEquals("10", saved.getQueryParameter("interval"));

		// a second event is saved with another interval
		GourmetSearchEventActivity other = Robolectric.buildActivity(GourmetSearchEventActivity.class).setup().get();
		// A fresh screen still saves interval 3, so the 10 chosen above belongs to the first event
		// only.
		pressHostButton(other, "保存");
		assertEquals("3", Uri.parse("host://plan/?" + shadowOf(other).getResultIntent().getStringExtra("COMMAND"))
				.getQueryParameter("interval"));

		// the host opens the first saved event to edit it: its own interval, and the user cancels
		a = Robolectric.buildActivity(GourmetSearchEventActivity.class,
				new Intent().putExtra("EDIT", command)).setup().get();
		// Opened with EDIT, the screen restores both spinners from the command.
		assertEquals("500", ((Spinner) a.findViewById(R.id.range)).getSelectedItem());
		assertEquals("10", ((Spinner) a.findViewById(R.id.interval)).getSelectedItem());
		pressHostButton(a, "キャンセル");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** B7: location fixes -> eventcasts; onCall fires once per bookmark in range; stop (one of two plans), edit, measure. */
	@Test
	public void eventFiresNearABookmarkNotYetFired() {
		// rangePosition 7 matches the spinner position that gives 500, in the form the settings
		// screen saves.
		String command = "range=500&rangePosition=7";
		Intent start = new Intent("com.almevex.event.SERVICE_START").putExtra("COMMAND", command)
				.putExtra("UID", "plan-1");
		ServiceController<GourmetSearchEventService> service = Robolectric
				.buildService(GourmetSearchEventService.class, start).create().startCommand(0, 1);
		// Binding with the CALL action gives the binder the host uses to ask whether a plan fired.
		BloccoEventManager.EventBinder event = (BloccoEventManager.EventBinder) service.get()
				.onBind(new Intent("com.almevex.event.CALL"));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With no interval stored, GPS updates are requested every 60000 ms.
		assertEquals(60000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

		// each fix asks the host to evaluate: at Shinjuku the bookmark is out of range, at Tokyo it fires
		deliverFix(35.690921, 139.700258);
		// Every fix sends one eventcast asking the host to evaluate, whether or not a bookmark is
		// in range.
		assertEquals(1, eventcasts());
		// Shinjuku is several kilometres from the bookmark, far beyond 500 m, so the plan has not
		// fired.
		assertEquals(Boolean.FALSE, event.call("plan-1", command, false));
		deliverFix(35.681236, 139.767125);
		assertEquals(2, eventcasts());
		// Tokyo station is within 500 m of the bookmark, so this call reports a fire.
		assertEquals(Boolean.TRUE, event.call("plan-1", command, false));
		// the input returns where it fired
		BloccoInputManager.InputBinder input = (BloccoInputManager.InputBinder) Robolectric
				.buildService(GourmetSearchInputService.class).create().get().onBind(new Intent());
		BloccoFormatManager data = new BloccoFormatManager();
		// The input's data XML is parsed back; its first location entry is the fix that fired.
		assertEquals(2, data.parseFormatXML(input.call("process-1", "", "")));
		LocationFD fired = data.getLocationData().get(0);
		assertEquals("35.681236", fired.getLat());
		assertEquals("東京都千代田区丸の内1丁目9", fired.getAddress());
		// it does not fire twice
		assertEquals(Boolean.FALSE, event.call("plan-1", command, false));

		// the plan stops: no more fixes asked for; run again, the bookmark fires again
		service.withIntent(new Intent("com.almevex.event.PLAN_STOP").putExtra("UID", "plan-1")).startCommand(0, 2);
		// With plan-1 the only plan, stopping it withdraws the GPS request.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		service.withIntent(start).startCommand(0, 3);
		deliverFix(35.681236, 139.767125);
		// Stopping cleared the fired state, so the same bookmark fires again for the restarted
		// plan.
		assertEquals(Boolean.TRUE, event.call("plan-1", command, false));

		// a second plan, started with no range: stopping the first leaves it tracking, and a call
		// for the stopped plan is answered
		service.withIntent(new Intent("com.almevex.event.SERVICE_START").putExtra("COMMAND", "rangePosition=7")
				.putExtra("UID", "plan-2")).startCommand(0, 4);
		service.withIntent(new Intent("com.almevex.event.PLAN_STOP").putExtra("UID", "plan-1")).startCommand(0, 5);
		// plan-2 keeps exactly one GPS request alive after plan-1 stops.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		deliverFix(35.690921, 139.700258);
		// The stopped plan is still answered, with false rather than no reply.
		assertEquals(Boolean.FALSE, event.call("plan-1", command, false));

		// the settings are edited: the stored interval is taken up
		app.getSharedPreferences("GORMET_EVENT_COMMON_PREF", 0).edit().putString("interval", "10").commit();
		app.sendBroadcast(new Intent("com.almevex.plugin.apps.BloccoGourmet.EDITED_SETTINGS"));
		shadowOf(Looper.getMainLooper()).idle();
		// Each service start the broadcast caused is fed into the running controller, as the
		// system would deliver it.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			service.withIntent(i).startCommand(0, 4);
		}
		assertEquals(600000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

		// measuring the distance again asks the host to evaluate
		int before = eventcasts();
		app.sendBroadcast(new Intent("com.almevex.plugin.apps.BloccoGourmet.MEASURE_DISTANCE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, eventcasts());

		// a sticky restart of the service brings no intent
		service.get().onStart(null, 6);
	}

	/**
	 * Counts across every broadcast recorded since the test began, so callers compare running
	 * totals; each eventcast must name this app's package.
	 */
	private int eventcasts() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.almevex.plugin.EVENTCAST".equals(i.getAction())) {
				assertEquals(app.getPackageName(), i.getStringExtra("PACKAGE"));
				n++;
			}
		}
		return n;
	}
}
