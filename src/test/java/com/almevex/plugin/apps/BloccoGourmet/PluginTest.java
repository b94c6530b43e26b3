/*
 * Checks under Robolectric that the plug-in parts behave as the host joins them: install
 * registration against the manifest, the input's data driving the map action, the action settings
 * screen's save, edit and validation, the manual's back handling, and the trampoline that starts
 * other apps. Each test plays the host by sending its broadcasts, answering its pickers and
 * pressing its dialog buttons through TestSupport, then reads results from Robolectric's shadows.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import static com.almevex.plugin.apps.BloccoGourmet.TestSupport.pressHostButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;

import com.almevex.plugin.BloccoInputManager;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.util.SettingUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The plug-in parts as the host app joins them (B1, B2, B3, B8, B9). */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** B1: on the host's install broadcast each part registers components its manifest exports. */
	@Test
	public void installersRegisterThePlugIns() throws Exception {
		app.sendBroadcast(new Intent("com.almevex.plugin.INSTALL"));
		// Idling runs the installers' receivers; their REGISTER broadcasts are then read from the
		// shadow's record.
		shadowOf(Looper.getMainLooper()).idle();
		PackageManager pm = app.getPackageManager();
		List<String> registered = new ArrayList<String>();
		for (Intent r : shadowOf(app).getBroadcastIntents()) {
			// Only REGISTER broadcasts addressed to the host's package count.
			if (r.getAction().equals("com.almevex.plugin.REGISTER") && r.getPackage().equals("com.gclue.tpon")) {
				// PACKAGE plus a dot is prefixed to the short names to build full class names.
				String pkg = r.getStringExtra("PACKAGE") + ".";
				// Action parts name a RECEIVER; the other parts name a SERVICE instead.
				String runs = r.hasExtra("RECEIVER") ? r.getStringExtra("RECEIVER") : r.getStringExtra("SERVICE");
				ComponentName part = new ComponentName(app, pkg + runs);
				// Each activity, receiver and service must be exported in the manifest;
				// getActivityInfo throws NameNotFoundException when the name is not declared at
				// all.
				assertTrue(pm.getActivityInfo(new ComponentName(app, pkg + r.getStringExtra("ACTIVITY")), 0).exported);
				assertTrue(r.hasExtra("RECEIVER") ? pm.getReceiverInfo(part, 0).exported : pm.getServiceInfo(part, 0).exported);
				registered.add(r.getStringExtra("TYPE") + " " + runs + " " + r.getIntExtra("OUTPUT_FORMAT", 0));
			}
		}
		// Sorted, because the receivers' order is not what is checked.
		registered.sort(null);
		// The trailing number is each part's OUTPUT_FORMAT extra, 0 when absent.
		assertEquals(List.of("action GourmetSearchActionReceiver 0", "event GourmetSearchEventService 2",
				"input GourmetSearchInputService 2"), registered);
	}

	/** B8 -> B3: the input's output data, run as a map action, reaches the map with the fire position. */
	@Test
	public void inputOutputRunsTheMapAction() {
		// the input's settings screen, which the host opens, has no options and answers OK
		Activity settings = Robolectric.buildActivity(GourmetSearchInputActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		// the fire position, stored as GourmetSearchEventService stores it
		SettingUtil.set(SettingUtil.DATA_FIRED_LATITUDE, "35.681");
		SettingUtil.set(SettingUtil.DATA_FIRED_LONGITUDE, "139.767");
		// The address holds < and &, so it survives only if the input's XML escapes them and the
		// action's parsing restores them.
		SettingUtil.set(SettingUtil.DATA_FIRED_ADDRESS, "東京都千代田区丸の内1丁目 <A&B>");
		// store persists the values set above, so the input service can read them.
		SettingUtil.store(app);

		// the host binds the input service and calls it
		GourmetSearchInputService input = Robolectric.buildService(GourmetSearchInputService.class)
				.create().get();
		BloccoInputManager.InputBinder binder = (BloccoInputManager.InputBinder) input
				.onBind(new Intent("com.almevex.input.CALL"));
		// The empty arguments carry nothing; the answer is built from the stored fire position.
		String data = binder.call("process-1", "", "");

		// and runs the action with the input's data
		app.sendBroadcast(new Intent("com.almevex.output.ACTION")
				.putExtra("actionType", "bookmarkMap").putExtra("data", data));
		// Idling runs the action receiver, which starts GourmetSearchActionService instead of
		// showing anything itself.
		shadowOf(Looper.getMainLooper()).idle();

		// peek leaves the intent queued so runStartedService can still take it below.
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(GourmetSearchActionService.class.getName(), service.getComponent().getClassName());
		ArrayList<?> places = (ArrayList<?>) service.getSerializableExtra("EXTRA_ADDRESS_LIST");
		assertEquals(1, places.size());
		LocationDataSerializable place = (LocationDataSerializable) places.get(0);
		// Parsed from the strings 35.681 and 139.767, compared within 1e-9.
		assertEquals(35.681, place.getLatitude(), 1e-9);
		assertEquals(139.767, place.getLongitude(), 1e-9);
		// The markup characters arrive intact after the round trip through XML.
		assertEquals("東京都千代田区丸の内1丁目 <A&B>", place.getAddress());

		// the action service opens the map with that place
		GourmetSearchActionService mapService = TestSupport.runStartedService(GourmetSearchActionService.class);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals("com.almevex.plugin.apps.BloccoGourmet.maps.GourmetSearchActionSpotMapActivity",
				map.getComponent().getClassName());
		place = (LocationDataSerializable) ((ArrayList<?>) map.getSerializableExtra("EXTRA_ADDRESS_LIST")).get(0);
		assertEquals("東京都千代田区丸の内1丁目 <A&B>", place.getAddress());
		mapService.onStart(null, 2); // a sticky restart brings no intent: nothing is shown
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** B2: a search action set with a host input picker is saved and read back in edit mode. */
	@Test
	public void actionSettingsSaveAndEdit() {
		GourmetSearchActionActivity a = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		// Choosing the search radio switches the screen to the search action's inputs.
		a.findViewById(R.id.action_settings_select_search).performClick();

		// the location input is picked in the host's picker
		a.findViewById(R.id.action_settings_input_search_location).performClick();
		// The picker's request code is the id of the button that opened it, which is how its
		// result finds that button.
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(R.id.action_settings_input_search_location, picker.requestCode);
		// An input from another package, answered as the host's picker would.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra("INPUT_COMMAND", "package=com.example.gps&service=GpsInputService")
				.putExtra("INPUT_NAME", "現在地").putExtra("MODE", "DEFAULT"));
		a.findViewById(R.id.action_settings_input_search_sort_order_distance).performClick();
		// Item 0 of the sort dialog is distance order, as the edit check below confirms through
		// R.string.order_distance.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		pressHostButton(a, "保存");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent saved = shadowOf(a).getResultIntent();
		// Only the location input was chosen, so only its key is listed for the host to fill.
		assertArrayEquals(new String[] { "data_search_location" }, saved.getStringArrayExtra("INPUT_KEYS"));

		// the host opens the saved action to edit it
		Intent edit = new Intent(a, GourmetSearchActionActivity.class)
				.putExtra("EDIT", saved.getStringExtra("COMMAND"));
		// Rebuilt from the saved COMMAND alone, the screen restores the mode, the input's display
		// name and the sort order.
		a = Robolectric.buildActivity(GourmetSearchActionActivity.class, edit).setup().get();
		assertTrue(((RadioButton) a.findViewById(R.id.action_settings_select_search)).isChecked());
		assertEquals("現在地", ((Button) a.findViewById(R.id.action_settings_input_search_location)).getText());
		Button order = (Button) a.findViewById(R.id.action_settings_input_search_sort_order_distance);
		assertEquals(View.VISIBLE, order.getVisibility());
		assertEquals(a.getString(R.string.order_distance), order.getText());
	}

	/** B2: incomplete settings give a notice and save nothing; cancel saves nothing. */
	@Test
	public void incompleteActionSettingsAreNotSaved() {
		GourmetSearchActionActivity a = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		pressHostButton(a, "保存");
		// On a fresh screen the first failing check is the map action's centre input.
		assertEquals("地図の中心点を指定するINPUTを選択して下さい。", notice());
		a.findViewById(R.id.action_settings_select_search).performClick();
		pressHostButton(a, "保存");
		// With the search action selected, at least one search condition is required.
		assertEquals("検索条件を少なくとも１つ指定して下さい。", notice());
		// A failed check keeps the screen open.
		assertFalse(a.isFinishing());

		pressHostButton(a, "キャンセル");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Cancel sets no result intent at all.
		assertNull(shadowOf(a).getResultIntent());
	}

	/** B2: the manual button shows the manual page from the assets. */
	@Test
	public void manualShowsItsPage() throws Exception {
		GourmetSearchActionActivity a = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		a.findViewById(R.id.action_settings_manual).performClick();
		// The manual is built from the intent the button started.
		GourmetSearchActionManual manual = Robolectric.buildActivity(GourmetSearchActionManual.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// The WebView is the content frame's first child, set directly as the content view.
		WebView page = (WebView) ((ViewGroup) manual.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/gourmet_search_action_manual.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws IOException if the page is missing from the assets.
		manual.getAssets().open("gourmet_search_action_manual.html").close();

		// two links followed in the page: a back press (down and up) goes back one page; other keys are the page's
		for (String anchor : new String[] { "", "#action", "#input" }) {
			shadowOf(page).pushEntryToHistory("file:///android_asset/gourmet_search_action_manual.html" + anchor);
		}
		manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The down and the up of one back press together go back once.
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// A key other than back leaves the history alone.
		assertEquals(1, shadowOf(page).getGoBackInvocations());
	}

	/** B9: another app's activity is started only when it is exported; the trampoline always finishes. */
	@Test
	public void dummyActivityStartsOnlyAnExportedActivity() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ActivityInfo open = pm.addActivityIfNotPresent(new ComponentName("com.example.gallery", "com.example.gallery.Gallery"));
		open.exported = true;
		pm.addOrUpdateActivity(open);
		// Added without setting exported, so it stays unexported.
		pm.addActivityIfNotPresent(new ComponentName("com.example.gallery", "com.example.gallery.Secret"));

		// Missing is never registered with the package manager.
		for (String act : new String[] { "Gallery", "Secret", "Missing" }) {
			DummyActivity d = Robolectric.buildActivity(DummyActivity.class, new Intent()
					.putExtra("PACKAGE", "com.example.gallery").putExtra("ACT", "com.example.gallery." + act))
					.setup().get();
			// The trampoline finishes whether or not it started anything.
			assertTrue(d.isFinishing());
			Intent started = shadowOf(d).getNextStartedActivity();
			if (act.equals("Gallery")) {
				assertEquals("com.example.gallery.Gallery", started.getComponent().getClassName());
				// The flags are exactly FLAG_ACTIVITY_NEW_TASK, nothing more.
				assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
			} else {
				// The case name is the assertion message, so a failure shows which activity was
				// wrongly started.
				assertNull(act, started);
			}
		}
	}

	/**
	 * Reads the message of the most recent dialog, the notice the last save produced.
	 */
	private static String notice() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
