/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.content.Intent;

import java.util.Hashtable;

/**
 * Reads an action's saved commands back when the host opens its settings to edit them: the edit
 * intent carries the saved command string as the String extra "EDIT".
 */
public class BloccoEditManager2 {

	private Hashtable<String, String> mCommands;

	public boolean isContainEditCommand(Intent intent) {
		String edit = intent.getStringExtra("EDIT");
		if (edit == null) {
			return false;
		}
		mCommands = BloccoCommand.parse(edit);
		return true;
	}

	public String getCommand(String key) {
		return mCommands == null ? null : mCommands.get(key);
	}
}
