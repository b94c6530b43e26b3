/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Output to the host widget. The stand-in shows it as a notification; a tap starts
 * packageName/className with action com.almevex.output.IGACTION and the command string as the
 * "COMMAND" extra (BloccoIgManager.parseCommand reads it).
 */
public class BloccoOutputManager {

	public BloccoOutputManager(Context context) {
	}

	public void bloccoWidgetNotify(Context context, BloccoCommand command, String packageName,
			String className, String message, String title) {
		Intent intent = new Intent("com.almevex.output.IGACTION");
		intent.setClassName(packageName, className);
		intent.putExtra("COMMAND", command.toCommandString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BloccoNotifyManager.post(context, PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT), title, message);
	}
}
