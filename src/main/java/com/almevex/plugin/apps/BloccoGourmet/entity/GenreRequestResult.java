/*
 * Holds one genre lookup response: API version, available, returned and start counts, and a genre
 * list that starts empty rather than null.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenreRequestResult implements Serializable {

	private static final long serialVersionUID = -2242021266337406228L;

	public String apiVersion;
	
	public int resultsAvailable;
	
	public int resultsReturned;
	
	public int resultsStart;
	
	public List<Genre> resultsGenreList = new ArrayList<Genre>();

}
