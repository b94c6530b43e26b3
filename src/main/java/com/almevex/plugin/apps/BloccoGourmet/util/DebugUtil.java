/*
 * A static helper, never instantiated, that writes an intent's action and extras to the debug log.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Debug output of intents.
 */
public final class DebugUtil {

	private DebugUtil() {
	}

	/**
	 * Logs the intent's action and each extra as key=value. A null intent is logged as such.
	 */
	public static void printIntentExtras(String tag, Intent intent) {
		if (intent == null) {
			Log.d(tag, "intent: null");
			return;
		}
		Log.d(tag, "action: " + intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Each value becomes text through string concatenation, so a null value logs as
				// null.
				Log.d(tag, key + "=" + extras.get(key));
			}
		}
	}

}
