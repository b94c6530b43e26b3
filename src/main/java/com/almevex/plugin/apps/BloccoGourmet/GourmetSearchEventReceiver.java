/*
 * Routes two broadcast actions defined by GourmetSearchEventService: the distance-measure action
 * makes the event manager send an event broadcast for this plugin's package, and the
 * edited-settings action starts the service again with that same action. A ServiceConnection field
 * holds a reference to the service while bound and clears it on disconnect.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.almevex.plugin.BloccoEventManager;

public class GourmetSearchEventReceiver extends BroadcastReceiver {
	private static final String TAG = "GourmetSearch";
	private static final String CLASS = "GourmetSearchEventReceiver";
	private static final boolean DEBUG = true;

	int eventType = 1;

	private GourmetSearchEventService eventService = null;

	private ServiceConnection onService = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder localService) {
			// The cast only succeeds for a binder produced by GourmetSearchEventService's
			// LocalBinder, meaning a service running in the same process.
			eventService = ((GourmetSearchEventService.LocalBinder) localService)
					.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			eventService = null;
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without an action makes action.equals throw NullPointerException; actions
		// other than the two handled below are ignored.
		String action = intent.getAction();
		if (DEBUG) {
			Log.i(TAG, "GourmetSearch#onStart()");
		}
		if (DEBUG) {
			Log.i(TAG, "action:" + intent.getAction());
		}
		if (action.equals(GourmetSearchEventService.ACTION_MEASURE_DISTANCE)) {
			BloccoEventManager bloccoEvent = new BloccoEventManager(context);
			// The local package is set before sendEventcast so the outgoing event names this
			// plugin's package.
			bloccoEvent
					.setLocalPkg("com.almevex.plugin.apps.BloccoGourmet");

			bloccoEvent.sendEventcast();
		} else if (action
				.equals(GourmetSearchEventService.ACTION_EDITED_SETTINGS)) {
			// After settings are edited, the service is started with the same action, so it
			// registers the location request again. The UID is forwarded only when the sender
			// supplied one.
			Intent serviceIntent = new Intent(context,
					GourmetSearchEventService.class);
			serviceIntent.setAction(GourmetSearchEventService.ACTION_EDITED_SETTINGS);
			String uid = intent.getStringExtra("UID");
			if (uid != null) {
				serviceIntent.putExtra("UID", uid);
			}
			context.startService(serviceIntent);
		}
	}// end of onReceive

}// end of class
