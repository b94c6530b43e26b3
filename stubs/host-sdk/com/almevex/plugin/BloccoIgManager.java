/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

/**
 * The host's widget ("IG"): a comment for it, and the command string of a widget output (see
 * BloccoOutputManager) parsed back.
 */
public class BloccoIgManager {

	private Context mContext;
	private String mComment;

	public BloccoIgManager(Context context) {
		mContext = context;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	/** Sends the comment to the host widget. */
	public void save() {
		Intent intent = new Intent("com.almevex.plugin.IG_COMMENT");
		intent.setPackage(BloccoActionManager.HOST_PACKAGE);
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("COMMENT", mComment);
		mContext.sendBroadcast(intent);
	}

	public static Hashtable<String, String> parseCommand(String command) {
		return BloccoCommand.parse(command);
	}
}
