/*
 * Keeps the running Application in a static field set in onCreate. getInstance returns null until
 * the app has been created.
 */
package com.melsaza.Tunnel;

import android.app.Application;

public class InitializationClass extends Application {

    private static InitializationClass instance;

    public static InitializationClass getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
