/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Status-bar notifications for a MiniApp run (uid, may be null).
 */
public class BloccoNotifyManager {

	private static int sNextId = 1;

	private Context mContext;

	public BloccoNotifyManager(Context context, String uid) {
		mContext = context;
	}

	public void androidNotify(Intent intent, String pkg, String title, String message) {
		androidNotify(mContext, intent, pkg, title, message);
	}

	/** Posts title and message; a tap starts intent. */
	public void androidNotify(Context context, Intent intent, String pkg, String title,
			String message) {
		post(context, PendingIntent.getActivity(context, 0, intent, 0), title, message);
	}

	/** The host's notify flag for this uid; the stand-in host has it on. */
	public boolean isNotify() {
		return true;
	}

	@SuppressWarnings("deprecation")
	static void post(Context context, PendingIntent contentIntent, String title, String message) {
		Notification notification = new Notification(context.getApplicationInfo().icon, title,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(sNextId++, notification);
	}
}
