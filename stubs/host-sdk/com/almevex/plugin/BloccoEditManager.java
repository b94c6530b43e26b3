/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.content.Intent;

import java.util.Hashtable;

/**
 * Reads an event's saved commands back from the host's edit intent, whose String extra "EDIT" is
 * the saved command string.
 */
public class BloccoEditManager {

	private Hashtable<String, String> mCommands;

	public void setEdit(Intent intent) {
		mCommands = BloccoCommand.parse(intent.getStringExtra("EDIT"));
	}

	public String getCommand(String key) {
		return mCommands == null ? null : mCommands.get(key);
	}
}
