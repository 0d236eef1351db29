/*
 * Reads SDK settings from string resources through Res and builds API URLs by appending a fixed
 * path to the _SDK_API_URL_ resource. When that base resolves to an empty string, every URL getter
 * returns "" rather than a bare path. getAppVersion reads the app's versionCode from the package
 * manager.
 */
package com.beltania.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.Res;

public class Properties {

    public static String getGameID() {
        return Res.getString("_SDK_GAMEID_");
    }

    public static String getFacebookAppID() {
        return Res.getString("_SDK_FBAPPID_");
    }

    // SDK compares the answer with the literal "Default" by reference
    public static String getOtherApk() {
        String apk = Res.getString("_SDK_OTHERAPK_");
        // A null or empty resource becomes the literal constant "Default" itself.
        return apk == null || apk.isEmpty() ? "Default" : apk;
    }

    public static int getAppVersion() {
        Context context = StaticHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0 when the package manager cannot find the app's own package.
            return 0;
        }
    }

    /**
     * No separator is added, so the base must end with its own slash. For example, a base ending
     * in "/api/" plus "login" gives a URL ending in "/api/login".
     */
    private static String api(String path) {
        String base = Res.getString("_SDK_API_URL_", "");
        return base.isEmpty() ? "" : base + path;
    }

    public static String getAPITopupSwitchURL() {
        return api("config");
    }

    public static String getAPILoginURL() {
        return api("login");
    }

    public static String getAPIRegisterURL() {
        return api("register");
    }

    public static String getAPIRecoverURL() {
        return api("recover");
    }

    public static String getAPITopupListURL() {
        return api("topup/list");
    }

    public static String getAPITopupURL() {
        return api("topup/complete");
    }

    public static String getAPITopupReportURL() {
        return api("topup/report");
    }

    public static String getTrackURL() {
        return api("track");
    }

    public static String getAPIWebTopupURL() {
        return api("topup/web");
    }

    public static String getAPIItemSelectURL() {
        return api("topup/select");
    }
}
