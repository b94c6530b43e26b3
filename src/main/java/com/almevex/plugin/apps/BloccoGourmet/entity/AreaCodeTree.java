/*
 * Builds a three-level tree of large, middle and small areas under an unnamed root.
 * registerSmallArea adds a missing large or middle node once, then hangs the small area under the
 * node already stored for that code, so the first object registered for a code is kept.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

public class AreaCodeTree implements Serializable {
	
	private static final long serialVersionUID = 7730179737159752602L;
	
	private Area root = new Area();
	
	public AreaCodeTree () {
	}
	
	/**
	 * obj.largeArea and obj.middleArea must be set, since their codes are read before any insert.
	 */
	public void registerSmallArea (SmallArea obj) {
		if (!root.hasChild(obj.largeArea.code)) {
			root.setChild(obj.largeArea);
		}
		
		final Area largeArea = root.getChild(obj.largeArea.code);
		
		if (!largeArea.hasChild(obj.middleArea.code)) {
			largeArea.setChild(obj.middleArea);
		}
		
		final Area middleArea = largeArea.getChild(obj.middleArea.code);
		if (!middleArea.hasChild(obj.code)) {
			middleArea.setChild(obj);
		}
		
	}

	public Area getRoot () {
		return root;
	}
	
}
