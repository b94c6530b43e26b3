/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

/**
 * The host's call of an input plug-in; the answer goes through BloccoInputManager.result.
 */
public interface BloccoInputListener {
	public void onCall(String processId, String command, String eventResult);
}
