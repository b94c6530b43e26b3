/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.net.Uri;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Commands as key -> value. The command string that goes through the host is
 * "key=value&key=value", each part URI-encoded; a null value is written as the bare key and reads
 * back as absent.
 */
public class BloccoCommand {

	private LinkedHashMap<String, String> mCommands = new LinkedHashMap<String, String>();

	public void setCommand(String key, String value) {
		mCommands.put(key, value);
	}

	String toCommandString() {
		return toCommandString(mCommands);
	}

	static String toCommandString(Map<String, String> commands) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : commands.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(e.getKey()));
			if (e.getValue() != null) {
				sb.append('=').append(Uri.encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	/** Throws NullPointerException for a null command. */
	static Hashtable<String, String> parse(String command) {
		Hashtable<String, String> list = new Hashtable<String, String>();
		for (String part : command.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				list.put(Uri.decode(part.substring(0, eq)), Uri.decode(part.substring(eq + 1)));
			}
		}
		return list;
	}
}
