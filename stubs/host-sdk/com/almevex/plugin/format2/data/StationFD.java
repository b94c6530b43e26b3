/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format2.data;

/**
 * An entry of format 8 data: a station name.
 */
public class StationFD {
	private String mName;

	public StationFD(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
