/*
 * Acts out in one Robolectric test the calls a host app makes to the plug-ins, printing each
 * outcome. The steps depend on their order: the action and event commands saved in steps 2 and 3
 * are reused in steps 5 and 6, the bookmark added in step 5 is where the event fires, and the
 * input's answer in step 6 is the fire position that event stored. Broadcasts and started services
 * are read back from Robolectric's shadows.
 */
package com.almevex.plugin.apps.BloccoGourmet.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.almevex.plugin.BloccoEventManager;
import com.almevex.plugin.BloccoInputManager;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionActivity;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionSearchService;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionService;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchEventActivity;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchEventService;
import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchInputService;
import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ActionContext;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-ins' start. The host app (com.gclue.tpon) that loads the plug-in parts is not rebuilt;
 * this plays its part once, under Robolectric, and prints what each step gave back:
 * <pre>
 * mvn -q test -Dtest=PluginHostExample -Dsurefire.failIfNoSpecifiedTests=false
 * </pre>
 * The search action uses the replacement API server (TestSupport starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playTheHost() {
		// Called for its side effect; the return value is unused, but the server must be up before
		// the search in step 4.
		TestSupport.apiBaseUrl();

		// 1. the install broadcast: each installer registers its part
		app.sendBroadcast(new Intent("com.almevex.plugin.INSTALL"));
		// Idling the main looper runs the installers' receivers, which send the REGISTER
		// broadcasts read below.
		shadowOf(Looper.getMainLooper()).idle();
		// getBroadcastIntents lists every broadcast sent so far, the install one too, hence the
		// action filter.
		for (Intent r : shadowOf(app).getBroadcastIntents()) {
			if (r.getAction().equals("com.almevex.plugin.REGISTER")) {
				print("install", r.getStringExtra("TYPE") + " " + r.getExtras());
			}
		}

		// 2. the action settings: the map centre from this app's input, in the host's picker; save
		GourmetSearchActionActivity action = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		action.findViewById(R.id.action_settings_input_bookmark_map).performClick();
		// Answers the picker as the host would, naming this app's own input service, so the saved
		// action takes its map centre from that input.
		shadowOf(action).receiveResult(shadowOf(action).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("INPUT_NAME", "グルメサーチ").putExtra("MODE", "DEFAULT")
						.putExtra("INPUT_COMMAND", "package=" + app.getPackageName()
								+ "&service=GourmetSearchInputService"));
		TestSupport.pressHostButton(action, "保存");
		// COMMAND is a query string, and INPUT_KEYS lists the extras that must carry the input's
		// data; step 6 uses both.
		Intent savedAction = shadowOf(action).getResultIntent();
		print("action saved", savedAction.getStringExtra("COMMAND"));

		// 3. the event settings, as they open; save
		GourmetSearchEventActivity event = Robolectric.buildActivity(GourmetSearchEventActivity.class)
				.setup().get();
		TestSupport.pressHostButton(event, "保存");
		// Saved with the screen's default settings; the service in step 5 is started with this
		// command.
		String eventCommand = shadowOf(event).getResultIntent().getStringExtra("COMMAND");
		print("event saved", eventCommand);

		// 4. a search action run: keyword from a text input, location typed as text
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent("com.almevex.output.ACTION").putExtra("actionType", "search")
				.putExtra("data_search_keyword", "<data format=\"8192\"><text>八重洲</text></data>")
				.putExtra("data_search_location", "東京").putExtra("KEY_SEARCH_SORT_ORDER", "1"));
		// The receiver only starts the search service; runStartedService runs it here.
		TestSupport.runStartedService(GourmetSearchActionSearchService.class);
		// The result activity is started only once the search has finished, so the test polls for
		// it.
		TestSupport.waitUntil("the search result", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app).getNextStartedActivity();
		ActionContext found = (ActionContext) shown.getSerializableExtra("EXTRA_ACTION_CONTEXT");
		List<String> names = new ArrayList<String>();
		for (ShopData s : found.getResult().resultsShopList) {
			names.add(s.name);
		}
		print("search action", shown.getComponent().getShortClassName() + " LAUNCH_MODE="
				+ shown.getIntExtra("LAUNCH_MODE", 0) + ", nearest first: " + names);
		print("notifications", shadowOf(app.getSystemService(NotificationManager.class))
				.getAllNotifications().size() + " (widget output, result)");

		// 5. the event service runs the saved event; the user has bookmarked a shop; a fix there
		BookmarkExplorer.initialize(app);
		ShopData shop = new ShopData();
		shop.id = "J000001";
		shop.name = "海鮮居酒屋 浜焼き丸 八重洲店";
		shop.address = "東京都中央区八重洲1-5-3";
		// The shop sits exactly on the fix delivered below, at distance zero.
		shop.latitude = 35.6805;
		shop.longitude = 139.7700;
		BookmarkExplorer.getBookmarkExplorer().addBookmark(shop);
		GourmetSearchEventService events = Robolectric.buildService(GourmetSearchEventService.class,
				new Intent("com.almevex.event.SERVICE_START").putExtra("COMMAND", eventCommand)
						.putExtra("UID", "plan-1")).create().startCommand(0, 1).get();
		// Binding with the CALL action returns the binder through which the host asks whether the
		// event fired.
		BloccoEventManager.EventBinder eventBinder = (BloccoEventManager.EventBinder) events
				.onBind(new Intent("com.almevex.event.CALL"));
		TestSupport.deliverFix(35.6805, 139.7700);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast is taken as the one the fix caused.
		Intent cast = sent.get(sent.size() - 1);
		print("location fix", "sent " + cast.getAction() + " for " + cast.getStringExtra("PACKAGE"));
		// Asked with the same UID and command the service was started with.
		print("event onCall", String.valueOf(eventBinder.call("plan-1", eventCommand, false)));

		// 6. the input gives where it fired; the saved map action runs with it
		BloccoInputManager.InputBinder input = (BloccoInputManager.InputBinder) Robolectric
				.buildService(GourmetSearchInputService.class).create().get().onBind(new Intent());
		// The returned string is the input's data, passed on unchanged below.
		String data = input.call("process-1", "", "");
		print("input onCall", data);
		Intent run = new Intent("com.almevex.output.ACTION").putExtra("UID", "plan-1");
		// A dummy scheme and host only let Uri parse the saved query string into named parameters,
		// each copied into an extra.
		Uri commands = Uri.parse("host://plan/?" + savedAction.getStringExtra("COMMAND"));
		for (String key : commands.getQueryParameterNames()) {
			run.putExtra(key, commands.getQueryParameter(key));
		}
		// Every key the action declared receives the whole input data.
		for (String key : savedAction.getStringArrayExtra("INPUT_KEYS")) {
			run.putExtra(key, data);
		}
		app.sendBroadcast(run);
		TestSupport.runStartedService(GourmetSearchActionService.class);
		Intent map = shadowOf(app).getNextStartedActivity();
		// The map receives a list of places; the first is the position where the event fired.
		LocationDataSerializable place = (LocationDataSerializable) ((List<?>) map
				.getSerializableExtra("EXTRA_ADDRESS_LIST")).get(0);
		print("map action", map.getComponent().getShortClassName() + " at " + place.getLatitude() + ","
				+ place.getLongitude() + " " + place.getAddress());
	}

	private static void print(String step, String what) {
		System.out.println("[host] " + step + ": " + what);
	}
}
