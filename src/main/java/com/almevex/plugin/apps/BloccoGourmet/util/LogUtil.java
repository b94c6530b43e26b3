/*
 * Wraps android.util.Log so that info and warning output depends on one flag.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import android.util.Log;

/**
 * Log output, written only while DEBUG is on.
 */
public final class LogUtil {

	/**
	 * Copied from Util.DEBUG once, when this class is initialized.
	 */
	private static final boolean DEBUG = Util.DEBUG;

	private LogUtil() {
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.w(tag, msg, t);
		}
	}

}
