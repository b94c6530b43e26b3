/*
 * A serializable code and display-name pair whose toString is the bare name, so adapters and
 * string joins show the name.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

/**
 * A master entry (budget, genre) of a code and its display name. toString gives the name, which
 * the screens join into their labels.
 */
public class CodeNamePair implements Serializable {

	private static final long serialVersionUID = 3486127770183922361L;

	public String code;

	public String name;

	public CodeNamePair(){}

	public CodeNamePair(String code, String name){
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString() {
		// A pair built with the empty constructor returns null here until name is assigned.
		return name;
	}

}
