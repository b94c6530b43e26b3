/*
 * Carries a coordinate pair, an address, or both; the hasLocation flag, not the values, tells
 * whether coordinates were given, because 0.0 is also a valid latitude and longitude.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

/**
 * A place handed between the action's receiver, services and map: a location, an address, or
 * both. Serializable, so that lists of it travel in intents.
 */
public class LocationDataSerializable implements Serializable {

	private static final long serialVersionUID = -2713542904453581236L;

	/**
	 * Set only by setLocation, which both coordinate constructors call, and never cleared.
	 */
	private boolean hasLocation;

	private double latitude;

	private double longitude;

	private String address;

	public LocationDataSerializable(){}

	public LocationDataSerializable(double latitude, double longitude){
		setLocation(latitude, longitude);
	}

	/**
	 * Parses both values; throws NumberFormatException or NullPointerException when they are no
	 * numbers.
	 */
	public LocationDataSerializable(String latitude, String longitude){
		this(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}

	/**
	 * Keeps the text as the address, to be geocoded later.
	 */
	public LocationDataSerializable(String address){
		// Here hasLocation stays false and both coordinates stay 0.0.
		this.address = address;
	}

	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.hasLocation = true;
	}

	public boolean hasLocation() {
		return hasLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean hasAddress() {
		// An empty string counts as no address, the same as null.
		return address != null && address.length() > 0;
	}

}
