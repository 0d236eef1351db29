// Stand-in for the Facebook Android SDK (com.facebook.appevents.AppEventsLogger); events go nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        // Both arguments are ignored here, while the SDK's logger uses them.
        return new AppEventsLogger();
    }

    public static void activateApp(Context context, String applicationId) {
    }

    public void logEvent(String eventName) {
    }

    public void logEvent(String eventName, double valueToSum) {
    }

    public void logEvent(String eventName, Bundle parameters) {
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    }
}
