/*
 * Holds one shop search response: counts, a status code, an error message and a shop list that
 * starts empty. isSuccess looks only at errorMessage being null, whatever statusCode holds.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GourmetSearchResult implements Serializable {

	private static final long serialVersionUID = -1466152035771555550L;

	public String apiVersion;
	
	public int resultsAvailable;
	
	public int resultsReturned;
	
	public int resultsStart;
	
	public int statusCode;
	
	public ErrorMessage errorMessage; 
	
	public List<ShopData> resultsShopList = new ArrayList<ShopData>();
	
	public boolean isSuccess () {
		return errorMessage == null;
	}

}
