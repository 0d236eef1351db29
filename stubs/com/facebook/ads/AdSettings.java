// Stand-in for Facebook Audience Network (com.facebook.ads.AdSettings).
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevices(Collection<String> deviceHashes) {
    }
}
