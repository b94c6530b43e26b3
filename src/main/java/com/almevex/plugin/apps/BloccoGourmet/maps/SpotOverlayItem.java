/*
 * A map pin that carries a type flag (shop or current location), an optional shop id, and a
 * LocationDataSerializable that getLatitude and getLongitude read. The constructors take an
 * Address, a ShopData, a stored location or raw coordinates, and each converts degrees to GeoPoint
 * microdegrees. location is assigned only by the Address, ShopData and LocationDataSerializable
 * constructors.
 */
package com.almevex.plugin.apps.BloccoGourmet.maps;

import android.location.Address;

import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SpotOverlayItem extends OverlayItem {
	/**
	 * The coordinates come from here rather than from the GeoPoint, so they keep full double
	 * precision instead of truncated microdegrees.
	 */
	public LocationDataSerializable location;
	public static final int TYPE_SHOP = 0;
	public static final int TYPE_PRESENT_LOCATION = 1;

	private int type;
	private String id;

	public SpotOverlayItem(Address address, int type) {
		// The title is the feature name and the snippet is the country name, while the full
		// address text goes into location.
		this(address.getLatitude(), address.getLongitude(),
				address.getFeatureName(), address.getCountryName(), type);
		this.location = new LocationDataSerializable(address.getLatitude(),
				address.getLongitude());
		this.location.setAddress(Util.toString(address));
	}

	public SpotOverlayItem(Address address) {
		this(address, TYPE_SHOP);
	}

	public SpotOverlayItem(ShopData shop, int type) {
		super(new GeoPoint((int) (shop.latitude * 1E6),
				(int) (shop.longitude * 1E6)), shop.name, shop.genreName);
		this.location = new LocationDataSerializable(shop.latitude, shop.longitude);
		this.location.setAddress(shop.name);
		// Only this constructor sets id, so only shop-built items can drive the onTap refine
		// search by id.
		this.id = shop.id;
		setType(type);
	}

	public SpotOverlayItem(ShopData shop) {
		this(shop, TYPE_SHOP);
	}

	public SpotOverlayItem(LocationDataSerializable spot, String address, int type) {
		this(spot.getLatitude(), spot.getLongitude(), spot.getAddress(), address, type);
		this.location = spot;
	}

	public SpotOverlayItem(double latitude, double longitude, String title, String address, int type) {
		// The cast truncates toward zero, so a longitude of 139.7671248 becomes 139767124
		// microdegrees.
		super(new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6)), title, address);
		setType(type);
	}

	public double getLatitude() {
		// This throws if location is null, which happens when an item is built only through the
		// raw-coordinate constructor.
		return this.location.getLatitude();
	}

	public double getLongitude() {
		return this.location.getLongitude();
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return this.id;
	}
}
