/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Event plug-in side of the host protocol. save returns "COMMAND" (a command string, see
 * BloccoCommand), which the host hands back as the "COMMAND" extra of SERVICE_START, as the
 * command of onCall and as "EDIT" when editing. The host calls onCall through the binder of
 * serviceEvent and gets the call's result(..) back.
 */
public class BloccoEventManager {

	private static BloccoEventListener sListener;
	private static Boolean sResult;

	private Context mContext;
	private BloccoEventManagerListener mListener;
	private LinkedHashMap<String, String> mCommands = new LinkedHashMap<String, String>();

	private String mActivity;
	private String mService;
	private String mUrl;
	private String mDevid;
	private int mOutputFormatType;
	private String mIntro;
	private String mLocalPkg;

	/** What serviceEvent returns: the host calls call(..) and gets the event's result. */
	public static class EventBinder extends Binder {
		public synchronized Boolean call(String uid, String command, boolean myself) {
			sResult = null;
			sListener.onCall(uid, command, myself);
			return sResult;
		}
	}

	public BloccoEventManager(Context context) {
		mContext = context;
	}

	public void setActivity(String name) {
		mActivity = name;
	}

	public void setService(String name) {
		mService = name;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setDevid(String devid) {
		mDevid = devid;
	}

	public void setOutputFormatType(int type) {
		mOutputFormatType = type;
	}

	public void setIntro(String intro) {
		mIntro = intro;
	}

	public void install() {
		Intent intent = new Intent("com.almevex.plugin.REGISTER");
		intent.setPackage(BloccoActionManager.HOST_PACKAGE);
		intent.putExtra("TYPE", "event");
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTIVITY", mActivity);
		intent.putExtra("SERVICE", mService);
		intent.putExtra("URL", mUrl);
		intent.putExtra("DEVID", mDevid);
		intent.putExtra("OUTPUT_FORMAT", mOutputFormatType);
		intent.putExtra("INTRO", mIntro);
		mContext.sendBroadcast(intent);
	}

	public void buildUi(Activity activity, Context context) {
		BloccoActionManager.addHostControls(activity, new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onSave();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onCancel();
			}
		});
	}

	public void setEventManagerListener(BloccoEventManagerListener listener) {
		mListener = listener;
	}

	public void setCommand(String key, String value) {
		mCommands.put(key, value);
	}

	public void save(Activity activity) {
		Intent result = new Intent();
		result.putExtra("COMMAND", BloccoCommand.toCommandString(mCommands));
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	public void cancel(Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

	/** Throws NullPointerException for a null command. */
	public static Hashtable<String, String> pasrseCommand(String command) {
		return BloccoCommand.parse(command);
	}

	/** The binder of the given event service; onCall goes to the listener set by setEventListener. */
	public static IBinder serviceEvent(Context service) {
		return new EventBinder();
	}

	public void setEventListener(BloccoEventListener listener) {
		sListener = listener;
	}

	/** Answers the onCall in progress. */
	public void result(boolean fired) {
		sResult = fired;
	}

	/** Asks the host to evaluate the plans that use this event. */
	public void sendEventcast() {
		Intent intent = new Intent("com.almevex.plugin.EVENTCAST");
		intent.setPackage(BloccoActionManager.HOST_PACKAGE);
		intent.putExtra("PACKAGE", mLocalPkg != null ? mLocalPkg : mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	public void setLocalPkg(String pkg) {
		mLocalPkg = pkg;
	}
}
