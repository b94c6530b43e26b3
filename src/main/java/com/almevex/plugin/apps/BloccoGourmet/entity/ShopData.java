/*
 * Holds one shop's details as public fields, filled from a search result or from a bookmark row.
 * It is Serializable so it can be passed whole, and implements Adaptable for list display.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import android.view.View;
import android.view.ViewGroup;

import com.almevex.plugin.apps.BloccoGourmet.common.Adaptable;

import java.io.Serializable;

public class ShopData implements Serializable, Adaptable{
	
	/**
	 * Bookmark table row id, set by getBookmarks and matched by deleteBookmarks; separate from id,
	 * the shop's own identifier.
	 */
	public long _id;
	
	private static final long serialVersionUID = 3914314543379612875L;
	
	public String id;
	
	public String name;
	
	public String nameKana;
	
	public double latitude;
	
	public double longitude;
	
	public String address;
	
	public String nearestStation;
	
	public String serviceAreaCode;
	public String serviceAreaName;
	
	public String largeServiceAreaCode;
	public String largeServiceAreaName;
	
	public String smallAreaCode;
	public String smallAreaName;
	
	public String largeAreaCode;
	public String largeAreaName;
	
	public String middleAreaCode;
	public String middleAreaName;

	public String uri;
	
	public String photoPcSmall, photoPcMedium, photoPcLarge;
	public String photoMobileSmall, photoMobileLarge;
	
	public String budgetCode;
	public String budgetName;
	
	public String budgetAverage;
	
	public String description;
	
	public String capacity;
	
	public String access;
	
	public String mobileAccess;
	
	public String shopHours;
	
	public String shopHoliday;

	public String genreCode;
	public String genreName;
	
	public String genreDescription;
	
	public boolean hasMobileCoupon;
	
	public String couponUriSmartphone;
	
	public Double distance;
	
	/**
	 * Read from the bookmark created column by getBookmarks.
	 */
	public long bookmarkedTime;
	
	@Override
	public void drawView(int position, View convertView, ViewGroup parent) {
	}
	
}
