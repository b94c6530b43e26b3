/*
 * A code and name pair for a price band, built through CodeNamePair's constructor.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

public class Budget extends CodeNamePair implements Serializable {

	private static final long serialVersionUID = -4049547197959120017L;
	
	public Budget(){}
	
	public Budget(String code, String name){
		super(code, name);
	}

}
