/*
 * Nothing is ever shown: setResult runs before finish, so the host receives RESULT_OK rather than
 * the RESULT_CANCELED an activity reports when it closes without a result.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen of the input plugin, opened by the host app. The input has no options, so it
 * returns RESULT_OK at once.
 */
public class GourmetSearchInputActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
