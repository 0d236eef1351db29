/*
 * Builds the device, email, Facebook and Google platforms in that order with the same activity and
 * callback, then fans calls out to all of them. A callback change or an activity result reaches
 * every platform, so each platform decides for itself whether a result is its own. getPlatformList
 * hands out the live list.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.content.Intent;

import com.beltania.sdk.auth.DevicePlatform;
import com.beltania.sdk.auth.EmailPlatform;
import com.beltania.sdk.auth.FacebookPlatform;
import com.beltania.sdk.auth.GooglePlatform;
import com.beltania.sdk.auth.IGAuthPlatform;
import com.beltania.sdk.callback.IGAuthManagerCallback;

import java.util.ArrayList;

public class IGAuthManager {

    private final ArrayList<IGAuthPlatform> platforms = new ArrayList<IGAuthPlatform>();

    /**
     * Package-private, so only code in com.beltania.sdk can create the manager.
     */
    IGAuthManager(Activity context, IGAuthManagerCallback callback) {
        platforms.add(new DevicePlatform(context, callback));
        platforms.add(new EmailPlatform(context, callback));
        platforms.add(new FacebookPlatform(context, callback));
        platforms.add(new GooglePlatform(context, callback));
    }

    public void setCallback(IGAuthManagerCallback callback) {
        for (IGAuthPlatform platform : platforms) {
            platform.setCallback(callback);
        }
    }

    public ArrayList<IGAuthPlatform> getPlatformList() {
        return platforms;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IGAuthPlatform platform : platforms) {
            platform.onActivityResult(requestCode, resultCode, data);
        }
    }
}
