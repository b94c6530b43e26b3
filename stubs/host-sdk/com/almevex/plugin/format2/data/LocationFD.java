/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format2.data;

/**
 * An entry of format 2 data; each value may be null.
 */
public class LocationFD {
	private String mLat;
	private String mLon;
	private String mAddress;

	public LocationFD(String lat, String lon, String address) {
		mLat = lat;
		mLon = lon;
		mAddress = address;
	}

	public String getLat() {
		return mLat;
	}

	public String getLon() {
		return mLon;
	}

	public String getAddress() {
		return mAddress;
	}
}
