// Stand-in for the Facebook Android SDK (com.facebook.FacebookSdk).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    // the real SDK's default callback request code offset (0xface)
    public static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private FacebookSdk() {
    }

    /**
     * Empty here; the real call reads the app ID and sets the SDK up.
     */
    public static void sdkInitialize(Context context) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }
}
