/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 * Written from this app's callers only; see README.md.
 */
package com.google.android.maps;

/** A marker's point, title and snippet. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	/**
	 * Unlike the real OverlayItem, no getSnippet reads this.
	 */
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
