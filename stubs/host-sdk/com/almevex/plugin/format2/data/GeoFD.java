/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format2.data;

/**
 * An entry of format 262144 data; each value may be null.
 */
public class GeoFD {
	private String mLat;
	private String mLon;

	public GeoFD(String lat, String lon) {
		mLat = lat;
		mLon = lon;
	}

	public String getLat() {
		return mLat;
	}

	public String getLon() {
		return mLon;
	}
}
