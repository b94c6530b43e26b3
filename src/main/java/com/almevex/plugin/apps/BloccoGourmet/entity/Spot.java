/*
 * An Android Address that also carries a display name, set and read apart from the address lines.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import android.location.Address;

import java.util.Locale;

/**
 * 
 * Android Address with a display name.
 *
 */
public class Spot extends Address {
	
	private String name;
	
	public Spot(Locale locale) {
		super(locale);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
}
