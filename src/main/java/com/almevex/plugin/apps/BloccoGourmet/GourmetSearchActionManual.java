/*
 * Shows a manual bundled in the app's assets in a full-screen WebView. The back key steps back
 * through pages followed inside it before it falls through to the normal behaviour, which closes
 * the activity.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class GourmetSearchActionManual extends Activity {
    private WebView webView;
    private static final boolean DEBUG = true;
    private static final String TAG = "BloccoGourmet";
    private static final String FILE = "file:///android_asset/gourmet_search_action_manual.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.loadUrl(FILE);

        setContentView(webView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean ret;
        // Only the back key goes back in the page history, once per press (on its release).
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                webView.goBack();
            }
            // Both the press and the release are consumed, so the activity is not closed while the
            // WebView still has history.
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(keyEvent);
        }
        return ret;
    }

}
