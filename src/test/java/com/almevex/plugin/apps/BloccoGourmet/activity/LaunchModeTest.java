/*
 * Checks that the launch mode decides whether both tabs show the link_to_blocco row. One test
 * starts the tab screen from the intent that the event screen's single_app button fires; the other
 * starts it through TestSupport.startUp with no intent, and expects the link and its button text
 * in each tab.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.GourmetSearchEventActivity;
import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 7 item 1: the launch mode decides whether the tabs show the link to the host app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchModeTest {
	private static final String API = TestSupport.apiBaseUrl();

	/** Opened from the event settings' "single app" button (mode 1): neither tab shows the link. */
	@Test
	public void singleAppLaunchHidesTheLinkInBothTabs() {
		GourmetSearchEventActivity event = Robolectric.buildActivity(GourmetSearchEventActivity.class).setup().get();
		event.findViewById(R.id.single_app).performClick();
		Intent launch = shadowOf(event).getNextStartedActivity();
		// The button starts BloccoGourmetActivity, not the tabs; TestSupport.startUp carries that
		// intent through to the tab screen.
		assertEquals(BloccoGourmetActivity.class.getName(), launch.getComponent().getClassName());

		BloccoGourmetTabActivity tabs = TestSupport.startUp(launch);
		assertEquals(View.GONE, tabs.getCurrentActivity().findViewById(R.id.link_to_blocco).getVisibility());
		// getCurrentActivity follows the tab switch, so the same lookup now reads the second tab's
		// activity.
		tabs.getTabHost().setCurrentTab(1);
		assertEquals(View.GONE, tabs.getCurrentActivity().findViewById(R.id.link_to_blocco).getVisibility());
	}

	/** A normal launch (mode 2) without the host app installed: both tabs show the link to get it. */
	@Test
	public void normalLaunchShowsTheLinkInBothTabs() {
		// A null intent starts the app as a normal launch.
		BloccoGourmetTabActivity tabs = TestSupport.startUp(null);
		// Both tabs, 0 and 1, are visited in turn.
		for (int tab = 0; tab < 2; tab++) {
			tabs.getTabHost().setCurrentTab(tab);
			View link = tabs.getCurrentActivity().findViewById(R.id.link_to_blocco);
			assertEquals(View.VISIBLE, link.getVisibility());
			assertEquals("マーケットへ", ((TextView) link.findViewById(R.id.btn_link_to_blocco)).getText().toString());
		}
	}
}
