/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 * Written from this app's callers only; see README.md.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
