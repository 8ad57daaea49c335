/*
 * At startup, initialises the shared AppPreferences with this application context, then creates an
 * AppOpenManager and keeps it in a field.
 */
package com.ixledor.permission.base;

import android.app.Application;

import com.ixledor.permission.util.AppOpenManager;
import com.ixledor.preference.AppPreferences;

public final class BaseApp extends Application {
    private AppOpenManager openManager;

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.Companion.getInstance().init(this);
        openManager = new AppOpenManager(this);
    }
}
