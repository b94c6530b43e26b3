/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format;

/**
 * A location item of format 2 output data (BloccoInputManager.createOutputData).
 */
public class LocationData {
	public String lat;
	public String lon;
	public String address;
}
