/*
 * Registers this plugin's event with the event manager when the broadcast arrives, naming the
 * settings activity and the event service, a URL, developer id, output format type and an intro
 * text; install is called last so every field is set before registration.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almevex.plugin.BloccoEventManager;

public class GourmetSearchEventInstaller extends BroadcastReceiver {
	private static final String TAG = "GourmetSearchInstaller";
	private static final String CLASS = "GourmetSearchInstaller";
	private static final boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG) {
			Log.i(TAG, CLASS + "#onReceive()");
		}

		// A fresh manager is built on each broadcast from the receiver's context, so nothing
		// carries over between calls.
		BloccoEventManager bloccoEvent = new BloccoEventManager(context);

		bloccoEvent
				.setActivity("GourmetSearchEventActivity");
		bloccoEvent
				.setService("GourmetSearchEventService");
		bloccoEvent.setUrl("http://www.plugin-maker.example");
		bloccoEvent.setDevid("YOUR_DEVELOPER_ID");
		bloccoEvent.setOutputFormatType(2);
		String intro = "グルメサーチでブックマークしたレストランに近づくとイベントを発動します。";
		bloccoEvent.setIntro(intro);
		bloccoEvent.install();
	}
}
