/*
 * Adds only its own serialVersionUID to CodeNamePair, so a genre's code, name and toString are the
 * pair's.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

/**
 * A genre of the genre master. A null code means "not specified".
 */
public class Genre extends CodeNamePair implements Serializable {

	private static final long serialVersionUID = 2315804619577343046L;

	public Genre(){}

	public Genre(String code, String name){
		super(code, name);
	}

}
