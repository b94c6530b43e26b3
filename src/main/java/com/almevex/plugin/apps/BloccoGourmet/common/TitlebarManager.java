package com.almevex.plugin.apps.BloccoGourmet.common;

import android.app.Activity;

public final class TitlebarManager {

    /**
     * The activity sits in a static field and stays referenced until it is replaced or set to
     * null.
     */
    private static Activity activity;

    private static TitlebarManager instance;

    private TitlebarManager() {
    }

    public static synchronized TitlebarManager getInstance() {
        if (instance == null) {
            instance = new TitlebarManager();
        }
        return instance;
    }

    public void setActivity(final Activity activity) {
        // This instance method writes the static field, so every caller shares one activity.
        this.activity = activity;
    }

    public void setTitle(final CharSequence title) {
        // Before any activity is set, this call does nothing.
        if (activity != null) {
            activity.setTitle(title);
        }
    }

}
