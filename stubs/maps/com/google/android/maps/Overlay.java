/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 * Written from this app's callers only; see README.md.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map; MapView draws its overlays in list order and offers taps top down. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at view pixel (x, y); true when this overlay consumed it. */
	boolean onTap(float x, float y, MapView mapView) {
		return false;
	}
}
