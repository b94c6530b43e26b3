/*
 * Holds one budget lookup response: API version, available, returned and start counts, and a
 * budget list that starts empty rather than null.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BudgetRequestResult implements Serializable {

	private static final long serialVersionUID = 7785361814119627588L;

	public String apiVersion;
	
	public int resultsAvailable;
	
	public int resultsReturned;
	
	public int resultsStart;
	
	public List<Budget> resultsBudgetList = new ArrayList<Budget>();

}
