/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 * Written from this app's callers only; see README.md.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Centres the map on the point (at once: the stand-in does not animate). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
