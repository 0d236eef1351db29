/*
 * Forwards application creation and termination to SDK, each after the framework's own handler has
 * run.
 */
package com.ixnevio.gamecenter;

import android.app.Application;

import com.beltania.sdk.SDK;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SDK.onCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        SDK.onTerminate();
    }
}
