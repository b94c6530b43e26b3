/*
 * Static URL-to-Drawable map shared across the process. setDrawable replaces any entry for the
 * same URL, and getDrawable returns null for unknown URLs.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableCache {
	// Global HashMap
	private static HashMap<String, Drawable> cache = new HashMap<String, Drawable>();
	
	public static void setDrawable(String url, Drawable drawable){
		cache.put(url, drawable);
	}
	
	public static Drawable getDrawable(String url){
		return cache.containsKey(url) ? cache.get(url) : null;
	}

	
}
