/*
 * Responds to a broadcast by registering the gourmet search action with BloccoActionManager. It
 * names the plugin's action activity and receiver, attaches an introduction string from resources
 * plus a URL and developer ID, and then calls install(). The incoming intent is only logged and
 * does not change what is registered.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.almevex.plugin.BloccoActionManager;

/**
 * The BroadcastReceiver for Installing Gourmet Search Action.
 */
public class GourmetSearchActionInstaller extends BroadcastReceiver {
	private static final String TAG = "BloccoGourmet";
	private static final String CLASS = "GourmetSearchActionInstaller";
	private static final boolean DEBUG = true;

	private Resources mRes;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Resources come from the receiver's context on each broadcast, because mRes is needed
		// below for the introduction text.
		mRes = context.getResources();

		if (DEBUG) Log.i(TAG, "***********************************");
		if (DEBUG) Log.i(TAG, CLASS + "#onReceive()");
		if (DEBUG) Log.i(TAG, "-----------------------------------");
		if (DEBUG) Log.i(TAG, "getPackage(): "+intent.getPackage());
		if (DEBUG) Log.i(TAG, "getScheme(): "+intent.getScheme());
		if (DEBUG) Log.i(TAG, "getType(): "+intent.getType());
		if (DEBUG) Log.i(TAG, "toUri(): "+intent.toURI());
		if (DEBUG) Log.i(TAG, "getAction(): "+intent.getAction());
		if (DEBUG) Log.i(TAG, "getComponent(): "+intent.getComponent());
		if (DEBUG) Log.i(TAG, "getFlag(): "+intent.getFlags());
		if (DEBUG) Log.i(TAG, "getDataString(): "+intent.getDataString());

		if (DEBUG) Log.i(TAG, "-----------------------------------");

		// Initialize BloccoActionManager
		BloccoActionManager actionManager = new BloccoActionManager(context);
		
		// The activity and receiver are given as bare class names, not fully qualified ones.
		// install() is called last, after every value has been set.
		actionManager.setActivityName("GourmetSearchActionActivity");
		actionManager.setReceiverName("GourmetSearchActionReceiver");
		actionManager.setIntro(mRes.getString(R.string.plugin_introduction));
		actionManager.setUrl("http://www.plugin-vendor.example/");
		actionManager.setDeveloperId("DEVELOPER_ID_PLACEHOLDER");
		actionManager.install();
	}
}
