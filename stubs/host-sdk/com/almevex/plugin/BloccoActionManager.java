/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Action plug-in side of the host protocol.
 * <ul>
 * <li>save: result intent with "COMMAND" (command string, see BloccoCommand) and "INPUT_KEYS"
 * (the keys whose values are input commands, which the host runs before the action).</li>
 * <li>run: the host broadcasts every command as a String extra, an input key holding that input's
 * data XML, plus "UID".</li>
 * <li>input picker: action com.almevex.plugin.SELECT_INPUT to the host package with "FORMAT"
 * (int mask) and "MODE"; it answers "INPUT_COMMAND", "INPUT_NAME" and "MODE". An input command
 * is itself a command string; its "option" value is the label of a fixed input.</li>
 * </ul>
 */
public class BloccoActionManager {

	static final String HOST_PACKAGE = "com.gclue.tpon";

	private Context mContext;
	private Intent mIntent;
	private BloccoActionManagerListener mListener;
	private LinkedHashMap<String, String> mCommands = new LinkedHashMap<String, String>();
	private ArrayList<String> mInputKeys = new ArrayList<String>();

	private String mActivityName;
	private String mReceiverName;
	private String mIntro;
	private String mUrl;
	private String mDeveloperId;

	public BloccoActionManager(Context context) {
		mContext = context;
	}

	public void setActivityName(String name) {
		mActivityName = name;
	}

	public void setReceiverName(String name) {
		mReceiverName = name;
	}

	public void setIntro(String intro) {
		mIntro = intro;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setDeveloperId(String id) {
		mDeveloperId = id;
	}

	public void install() {
		Intent intent = new Intent("com.almevex.plugin.REGISTER");
		intent.setPackage(HOST_PACKAGE);
		intent.putExtra("TYPE", "action");
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTIVITY", mActivityName);
		intent.putExtra("RECEIVER", mReceiverName);
		intent.putExtra("INTRO", mIntro);
		intent.putExtra("URL", mUrl);
		intent.putExtra("DEVID", mDeveloperId);
		mContext.sendBroadcast(intent);
	}

	/** The "UID" extra of the intent given to setIntent; null before. */
	public String getExecutedMiniAppUid() {
		return mIntent == null ? null : mIntent.getStringExtra("UID");
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	public String getCommand(String key) {
		return mIntent == null ? null : mIntent.getStringExtra(key);
	}

	public void setActionManagerListener(BloccoActionManagerListener listener) {
		mListener = listener;
	}

	public void buildUi(Activity activity, Context context) {
		addHostControls(activity, new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onSave();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onCancel();
			}
		});
	}

	/** Puts the screen set by setContentView above a bar with the host's save and cancel buttons. */
	static void addHostControls(Activity activity, View.OnClickListener save,
			View.OnClickListener cancel) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View screen = content.getChildAt(0);
		content.removeView(screen);

		LinearLayout bar = new LinearLayout(activity);
		Button saveButton = new Button(activity);
		saveButton.setText("保存");
		saveButton.setOnClickListener(save);
		bar.addView(saveButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button cancelButton = new Button(activity);
		cancelButton.setText("キャンセル");
		cancelButton.setOnClickListener(cancel);
		bar.addView(cancelButton, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1f));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(root);
	}

	/** The "option" value of an input command, or null. */
	public String getOptionValueByCommand(String inputCommand) {
		if (inputCommand == null) {
			return null;
		}
		return BloccoCommand.parse(inputCommand).get("option");
	}

	public void startInputActivityWithMode(Activity activity, int requestCode, int formatMask,
			String mode) {
		Intent intent = new Intent("com.almevex.plugin.SELECT_INPUT");
		intent.setPackage(HOST_PACKAGE);
		intent.putExtra("FORMAT", formatMask);
		intent.putExtra("MODE", mode);
		activity.startActivityForResult(intent, requestCode);
	}

	public String getInputCommand(Intent data) {
		return data.getStringExtra("INPUT_COMMAND");
	}

	public String getInputName(Intent data) {
		return data.getStringExtra("INPUT_NAME");
	}

	public String getMode(Intent data) {
		return data.getStringExtra("MODE");
	}

	public void setTextCommand(String key, String value) {
		mCommands.put(key, value);
		mInputKeys.remove(key);
	}

	public void setInputCommand(String key, String inputCommand) {
		mCommands.put(key, inputCommand);
		if (!mInputKeys.contains(key)) {
			mInputKeys.add(key);
		}
	}

	public void save(Activity activity) {
		Intent result = new Intent();
		result.putExtra("COMMAND", BloccoCommand.toCommandString(mCommands));
		result.putExtra("INPUT_KEYS", mInputKeys.toArray(new String[mInputKeys.size()]));
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	public void cancel(Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
