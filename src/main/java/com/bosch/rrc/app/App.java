/*
 * Runs the stored-data migration at startup, then keeps the application context in a static field;
 * getAppContext returns null until the migration has finished.
 */
package com.bosch.rrc.app;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

/**
 * Main Application class of rrc.
 *
 */
public class App extends MultiDexApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DataMigrator.migrate(this);

        appContext = getApplicationContext();
    }
}
