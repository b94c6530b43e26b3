/*
 * Represents one node of a region hierarchy with a code, a display name and a level, holding its
 * child areas keyed by code. Children are added through setChild and read back singly or as a list
 * sorted by code, ignoring case. getAreaLevelString maps the level constants to fixed labels for
 * display.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Area implements Serializable {
	
	public final static String LARGE_AREA_STRING  = "大エリア";
	public final static String MIDDLE_AREA_STRING = "中エリア";
	public final static String SMALL_AREA_STRING  = "小エリア";
	
	private static final long serialVersionUID = -6669406043287270414L;

	/**
	 * 地域略称
	 * 
	 */
	public String code;
	
	/**
	 * 地域和名
     * ex) 杉並, 晴海 etc..
     * 
	 */
	public String name;

	/**
	 * -1 matches no case in getAreaLevelString, which then returns its initial value.
	 */
	public int level = -1;
	
	/**
	 * Keyed by child code, so a second child with the same code replaces the first in setChild.
	 */
	private Map<String, Area> children = new HashMap<String, Area>();

	public Area() {}
	
	public Area (String code, String name) {
		this();
		this.name = name;
		this.code = code;
	}
	
	public Area (String code, String name, int level) {
		this(code, name);
		this.level = level;
	}
	
	/**
	 * Copies the values into a new list and sorts it, so callers can change the list without
	 * touching the map; children coded Z01, a02 and B03 come back as a02, B03, Z01.
	 */
	public List<Area> getChildren () {
		
		final Collection<Area> value = children.values();
		
		final List<Area> list = (value != null) ? new ArrayList<Area>(value) : new ArrayList<Area>();
		Collections.sort(list, new AreaComparator());
		return list;
		
	}
	
	public Area getChild (String code) {
		return children.get(code);
	}
	
	public boolean hasChild (String code) {
		return children.get(code) != null;
	}
	
	/**
	 * Uses area.code as the key, so a null code is stored under the HashMap null key.
	 */
	public void setChild (Area area) {
		children.put(area.code, area);
	}
	
	/**
	 * 
	 * Name : Compare by code value.
	 *
	 * Description : It's not necessary to compare each other by area name.
	 * This area object has actually more properties to compare, but compare is easier by only code value.
	 *
	 */
	private class AreaComparator implements Comparator<Area> {
		/**
		 * Gives only -1, 0 or 1 from a case-insensitive code comparison; codes differing only in
		 * case compare equal and keep their prior order, since Collections.sort is stable.
		 */
		@Override
		public int compare(Area object1, Area object2) {
			int ret = 0;
			if(object1.code.compareToIgnoreCase(object2.code) < 0) {
				ret = -1;
			} else if(object1.code.compareToIgnoreCase(object2.code) > 0) {
				ret = 1;
			}
			return ret;
		}
	}
	
	public static String getAreaLevelString(int areaLevel) {
		String areaLevelString = "";
		switch(areaLevel) {
		case Constants.SMALL_AREA:
			areaLevelString = SMALL_AREA_STRING;
			break;
		case Constants.MIDDLE_AREA:
			areaLevelString = MIDDLE_AREA_STRING;
			break;
		case Constants.LARGE_AREA:
			areaLevelString = LARGE_AREA_STRING;
			break;
		}
		return areaLevelString;
	}
	
	@Override
	public String toString() {
		String output = "";
		output = output + "area name:" + this.name + "\n";
		output = output + "area code:" + this.code + "\n";
		return output;
	}

}
