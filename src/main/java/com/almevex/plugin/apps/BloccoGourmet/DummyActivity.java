/*
 * Acts as a launcher that opens no screen of its own. It reads a target package, activity and app
 * name from the launching intent's extras. If the package manager reports the target activity as
 * exported, it starts it in a new task. It then finishes itself on every path.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.almevex.plugin.BloccoIgManager;

public class DummyActivity extends Activity {

	private final static String TAG = "DISPLAY";
	private static final boolean DEBUG = true;
	private static final String CLASS = "DummyActivity";

	private Resources mRes;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DEBUG) Log.i(TAG, CLASS + "#onCreate()");

		mContext = this.getBaseContext();
		mRes = mContext.getResources();

		Intent intent = getIntent();
		Intent appIntent;
		// A missing extra comes back as null. The failure then lands in the catch below and is not
		// checked here.
		String packageName = intent.getStringExtra("PACKAGE"); //ex.com.android.gallery 3d
		String activityName = intent.getStringExtra("ACT"); //ex.com.android.gallery3d.app.Gallery
		String appName = intent.getStringExtra("APP"); //ex.ギャラリー

		if (DEBUG) {
			Log.i(TAG, "packageName="+packageName);
			Log.i(TAG, "activityName="+activityName);
			Log.i(TAG, "appName="+appName);
		}

		// An unknown or uninstalled component makes the lookup throw NameNotFoundException. It is
		// logged and swallowed, so control still reaches finish().
		try {
			appIntent = createAppIntent(packageName, activityName);
			if (isExportedActivity(appIntent)) {
				startActivity(appIntent);
			} else {
				Log.w(TAG, "Activity is not exported: " + appIntent.getComponent());
			}
		} catch (Exception e) {
			Log.w(TAG, "Could not start the activity.", e);
		}

		// Runs whether the launch succeeded, was refused or threw, so this activity never stays on
		// screen.
		finish();
	}

	private Intent createAppIntent(String packageName, String activityName) {
		if (DEBUG) Log.i(TAG, CLASS + "#createAppIntent()");
		if (DEBUG) Log.i(TAG, "packageName="+ packageName);
		if (DEBUG) Log.i(TAG, "activityName"+ activityName);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, activityName);
		// FLAG_ACTIVITY_NEW_TASK starts the target as a task of its own rather than inside this
		// one, which is finished right after.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	private boolean isExportedActivity(Intent intent) throws PackageManager.NameNotFoundException {
		// Flag 0 requests no extra metadata. Only the exported bit of the returned ActivityInfo is
		// used.
		ActivityInfo info = getPackageManager().getActivityInfo(intent.getComponent(), 0);
		return info.exported;
	}
	
	private void igNotify(String comment) {
		if (DEBUG) Log.i(TAG, CLASS + "#igNotify()");
		
		BloccoIgManager bloccoIg = new BloccoIgManager(mContext);
		bloccoIg.setComment(comment);
		bloccoIg.save();
	}
}
