/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format;

/**
 * A geo item of format 262144 output data (BloccoInputManager.createOutputData).
 */
public class GeoData {
	public String lat;
	public String lon;
}
