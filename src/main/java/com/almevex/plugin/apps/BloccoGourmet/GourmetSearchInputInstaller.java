/*
 * On each broadcast, builds a new BloccoInputManager and installs the gourmet search input plugin
 * with it. It names the plugin's activity and service, sets input and output format type 2 (the
 * type GourmetSearchInputService passes to createOutputData), an intro text and invoke type 1,
 * then calls install.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almevex.plugin.BloccoInputManager;

public class GourmetSearchInputInstaller extends BroadcastReceiver {

	/** デフォルトタグ */
	private static final String TAG = "GourmetSearchInputInstaller";
	/** クラス名 */
	private static final String CLASS = GourmetSearchInputInstaller.class
			.getSimpleName();

	/** デバッグモード */
	private static final boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, CLASS + "#onReceive()");
		BloccoInputManager bloccoInput = new BloccoInputManager(context);

		bloccoInput.setActivity("GourmetSearchInputActivity");

		bloccoInput.setService("GourmetSearchInputService");

		bloccoInput.setInputFormatType(2);

		bloccoInput.setOutputFormatType(2);

		bloccoInput.setIntro("レストランに接近したときの現在地を取得します。(プランのEventにもグルメサーチのプラグインを設定する必要があります)");

		bloccoInput.setUrl("http://www.vendor.example");
		bloccoInput.setDevid("YOUR_DEV_ID");
		bloccoInput.setInvokeType(1);

		// インストール処理
		bloccoInput.install();
	}
}
