/*
 * Launch-mode bit flags that combine with bitwise OR and are tested with has.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

public class LaunchMode {
	public static final int BLOCCO = 0x1;
	public static final int INDEPENDENT = 0x2;
	
	public static final int ACTION_SEARCH = 0x4;
	
	/**
	 * Every bit of status must be set: has(0x5, 0x1) is true.
	 */
	public static boolean has(int mode, int status){
		return (mode & status) == status;
	}
	
}
