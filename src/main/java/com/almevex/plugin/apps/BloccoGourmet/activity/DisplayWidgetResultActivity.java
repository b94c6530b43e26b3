/*
 * Forwards the launching intent's action and extras to the search service named by explicit
 * package and class, then closes at once without showing a screen.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DisplayWidgetResultActivity extends Activity {

    private static final boolean DEBUG = true;
    private static final String TAG = "DisplayWidgetResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startSearchService(getApplicationContext(), getIntent());
        finish();
    }

    private void startSearchService(Context context, Intent intent) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(intent.getAction());
        // The service receives the same extras the widget intent carried.
        serviceIntent.putExtras(intent.getExtras());
        serviceIntent.setClassName("com.almevex.plugin.apps.BloccoGourmet",
                "com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionSearchService");
        context.startService(serviceIntent);
    }
}
