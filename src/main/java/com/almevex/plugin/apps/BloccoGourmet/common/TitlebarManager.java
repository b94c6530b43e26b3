/*
 * Lazily created singleton that forwards titles to the last Activity passed to setActivity.
 * setTitle is ignored until one is set, and each later setActivity replaces the earlier target.
 */
package com.almevex.plugin.apps.BloccoGourmet.common;

import android.app.Activity;

public final class TitlebarManager {

    private static Activity activity;

    private static TitlebarManager instance;

    private TitlebarManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized TitlebarManager getInstance() {
        if (instance == null) {
            instance = new TitlebarManager();
        }
        return instance;
    }

    public void setActivity(final Activity activity) {
        // The field is static, so every caller shares one activity.
        TitlebarManager.activity = activity;
    }

    public void setTitle(final CharSequence title) {
        if (activity != null) {
            activity.setTitle(title);
        }
    }

}
