package com.almevex.plugin.apps.BloccoGourmet.entity;

/**
 * Leaf of AreaCodeTree at level 1. largeArea and middleArea must be set before registerSmallArea.
 */
public class SmallArea extends Area {

	private static final long serialVersionUID = -2378170529245285665L;

	public Area largeArea;
	
	public Area middleArea;
	
	public SmallArea () {
		this.level = 1;
	}
	
	public SmallArea (String code, String name) {
		super(code, name);
		this.level = 1;
	}

}
