/*
 * An Area fixed at the small level that also carries its large and middle parents, so AreaCodeTree
 * can place it; both parents start null.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;

public class SmallArea extends Area {

	private static final long serialVersionUID = -2378170529245285665L;

	public Area largeArea;
	
	public Area middleArea;
	
	public SmallArea () {
		this.level = Constants.SMALL_AREA;
	}
	
	public SmallArea (String code, String name) {
		super(code, name);
		this.level = Constants.SMALL_AREA;
	}

}
