package com.almevex.plugin.apps.BloccoGourmet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.almevex.plugin.BloccoInputManager;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.util.SettingUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The plug-in parts as the host app joins them (B2, B3, B8). */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/** B8 -> B3: the input's output data, run as a map action, reaches the map with the fire position. */
	@Test
	public void inputOutputRunsTheMapAction() {
		Application app = RuntimeEnvironment.getApplication();
		// the fire position, stored as GourmetSearchEventService stores it
		SettingUtil.set(SettingUtil.DATA_FIRED_LATITUDE, "35.681");
		SettingUtil.set(SettingUtil.DATA_FIRED_LONGITUDE, "139.767");
		SettingUtil.set(SettingUtil.DATA_FIRED_ADDRESS, "東京都千代田区丸の内1丁目 <A&B>");
		SettingUtil.store(app);

		// the host binds the input service and calls it
		GourmetSearchInputService input = Robolectric.buildService(GourmetSearchInputService.class)
				.create().get();
		BloccoInputManager.InputBinder binder = (BloccoInputManager.InputBinder) input
				.onBind(new Intent("com.almevex.input.CALL"));
		String data = binder.call("process-1", "", "");

		// and runs the action with the input's data
		app.sendBroadcast(new Intent("com.almevex.output.ACTION")
				.putExtra("actionType", "bookmarkMap").putExtra("data", data));
		shadowOf(Looper.getMainLooper()).idle();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GourmetSearchActionService.class.getName(), service.getComponent().getClassName());
		ArrayList<?> places = (ArrayList<?>) service.getSerializableExtra("EXTRA_ADDRESS_LIST");
		assertEquals(1, places.size());
		LocationDataSerializable place = (LocationDataSerializable) places.get(0);
		assertEquals(35.681, place.getLatitude(), 1e-9);
		assertEquals(139.767, place.getLongitude(), 1e-9);
		assertEquals("東京都千代田区丸の内1丁目 <A&B>", place.getAddress());

		// the action service opens the map with that place
		Robolectric.buildService(GourmetSearchActionService.class, service).create().startCommand(0, 1);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals("com.almevex.plugin.apps.BloccoGourmet.maps.GourmetSearchActionSpotMapActivity",
				map.getComponent().getClassName());
		place = (LocationDataSerializable) ((ArrayList<?>) map.getSerializableExtra("EXTRA_ADDRESS_LIST")).get(0);
		assertEquals("東京都千代田区丸の内1丁目 <A&B>", place.getAddress());
	}

	/** B2: a search action set with a host input picker is saved and read back in edit mode. */
	@Test
	public void actionSettingsSaveAndEdit() {
		GourmetSearchActionActivity a = Robolectric.buildActivity(GourmetSearchActionActivity.class)
				.setup().get();
		a.findViewById(R.id.action_settings_select_search).performClick();

		// the location input is picked in the host's picker
		a.findViewById(R.id.action_settings_input_search_location).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(R.id.action_settings_input_search_location, picker.requestCode);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra("INPUT_COMMAND", "package=com.example.gps&service=GpsInputService")
				.putExtra("INPUT_NAME", "現在地").putExtra("MODE", "DEFAULT"));
		a.findViewById(R.id.action_settings_input_search_sort_order_distance).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// the host's save control
		ArrayList<View> save = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent saved = shadowOf(a).getResultIntent();
		assertArrayEquals(new String[] { "data_search_location" }, saved.getStringArrayExtra("INPUT_KEYS"));

		// the host opens the saved action to edit it
		Intent edit = new Intent(a, GourmetSearchActionActivity.class)
				.putExtra("EDIT", saved.getStringExtra("COMMAND"));
		a = Robolectric.buildActivity(GourmetSearchActionActivity.class, edit).setup().get();
		assertTrue(((RadioButton) a.findViewById(R.id.action_settings_select_search)).isChecked());
		assertEquals("現在地", ((Button) a.findViewById(R.id.action_settings_input_search_location)).getText());
		Button order = (Button) a.findViewById(R.id.action_settings_input_search_sort_order_distance);
		assertEquals(View.VISIBLE, order.getVisibility());
		assertEquals(a.getString(R.string.order_distance), order.getText());
	}
}
