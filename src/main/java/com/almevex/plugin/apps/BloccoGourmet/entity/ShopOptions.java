/*
 * Holds a shop's facility and service options as plain strings, one per field, with no parsing or
 * checks, for example parking, private rooms or non-smoking seats. Unlike ShopData it is not
 * Serializable.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

public class ShopOptions {
	
	public String band;
	
	public String card;
	
	public String equipment;
	
	public String charter;
	
	public String english;

	public String parking;
	
	public String barrierFree;
	
	public String openAir;
	
	public String freeFood;
	
	public String freeDrink;
	
	public String privateRoom;
	
	public String horigotatsu;
	
	public String tatami;
	
	public String tv;
	
	public String nonSmoking;
	
	public String child;

	public String karaoke;
	
	public String wedding;
	
	public String wifi;
	
	public String ktai;
	
	public String pet;
	
	public String sommelier;
	
	public String course;
	
	public String show;

	public String partyCapacity;

}
