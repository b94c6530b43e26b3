/*
 * Holds one area lookup response: API version, available, returned and start counts, and an area
 * tree that starts empty.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

public class AreaRequestResult implements Serializable {

	private static final long serialVersionUID = -5406059741418137566L;
	
	public String apiVersion;
	
	public int resultsAvailable;
	
	public int resultsReturned;
	
	public int resultsStart;
	
	public AreaCodeTree resultsAreaCodeTree = new AreaCodeTree();
	
}
