// Stand-in for the AdColony SDK (com.jirbo.adcolony.AdColony).
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
    private AdColony() {
    }

    /**
     * Does nothing here, while the real AdColony.configure starts the SDK for the app and zones.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }
}
