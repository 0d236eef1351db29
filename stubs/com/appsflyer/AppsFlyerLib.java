// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib); tracking goes nowhere.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setImeiData(String imei) {
    }

    public void startTracking(Application application, String devKey) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public String getSdkVersion() {
        // A fixed string, where the real library gives its version.
        return "stand-in";
    }
}
