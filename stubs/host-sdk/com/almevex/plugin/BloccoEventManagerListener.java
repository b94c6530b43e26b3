/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

/**
 * onSave() / onCancel() of the event settings screen, called by the host's save and cancel controls.
 */
public interface BloccoEventManagerListener {
	public void onSave();

	public void onCancel();
}
