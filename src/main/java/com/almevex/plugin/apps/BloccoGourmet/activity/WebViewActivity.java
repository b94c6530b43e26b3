/*
 * Builds its WebView in code rather than from a layout and loads the intent's URL extra as given;
 * the page history then takes key presses before the activity does.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * Shows the page of the "URL" extra (a shop's coupon) in a WebView.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.loadUrl(getIntent().getStringExtra("URL"));

        setContentView(webView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean ret;
        // Every key event, of any code and either action, goes back a page while the page has
        // history.
        if (webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(keyEvent);
        }
        return ret;
    }

}
