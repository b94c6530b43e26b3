/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

/**
 * The host's evaluation call of an event plug-in; the answer goes through BloccoEventManager.result.
 */
public interface BloccoEventListener {
	public void onCall(String uid, String command, boolean myself);
}
