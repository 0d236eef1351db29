/*
 * Every call looks up the private "igsdk" preferences again through StaticHolder's context, so
 * that context must be set before any method here runs. Typed getters and setters wrap the store.
 * setSdkValue copies fields of a config response into it, and the named helpers keep the session
 * token, an item code list with a one-hour expiry, login state, splash settings and a login
 * counter. Single setters write with apply(), which returns before the disk write, while
 * setSdkValue and clear use commit(), which writes before returning. A value keeps the type it was
 * put with, so each key must be read with the matching getter.
 */
package com.beltania.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltania.common.app.StaticHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The SDK's SharedPreferences store. Each key's value is its own name; a field of the
 * config response's data is named after its key without "KEY_", in lower case.
 */
public class CacheVariable {

    /**
     * Written by the deep link activity with the encoded query of a deferred app link.
     */
    public static final String KEY_SOURCE = "KEY_SOURCE";
    public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static final String KEY_SIM_STATE = "KEY_SIM_STATE";
    public static final String KEY_MQTT_CLIENTID = "KEY_MQTT_CLIENTID";
    public static final String KEY_SHORTCUT_BADGE = "KEY_SHORTCUT_BADGE";
    public static final String KEY_ALTERNATE_FALSE_FILE_EXISTS = "KEY_ALTERNATE_FALSE_FILE_EXISTS";
    public static final String KEY_FB_WRITE_PERMISSION_TOKEN = "KEY_FB_WRITE_PERMISSION_TOKEN";
    public static final String KEY_FB_WRITE_PERMISSION_TOKEN_EXP = "KEY_FB_WRITE_PERMISSION_TOKEN_EXP";

    // from the config response
    public static final String KEY_WEBSITE_URL = "KEY_WEBSITE_URL";
    public static final String KEY_HELP_URL = "KEY_HELP_URL";
    public static final String KEY_APK_URL = "KEY_APK_URL";
    public static final String KEY_APPSFLYER_ID = "KEY_APPSFLYER_ID";
    public static final String KEY_FB_LOGIN_SWITCH = "KEY_FB_LOGIN_SWITCH";
    public static final String KEY_FB_PERMISSION = "KEY_FB_PERMISSION";
    public static final String KEY_ADS_ACTIVE = "KEY_ADS_ACTIVE";
    public static final String KEY_FB_ADS_ACTIVE = "KEY_FB_ADS_ACTIVE";
    public static final String KEY_ADMOB_ID = "KEY_ADMOB_ID";
    public static final String KEY_ADS_FB_ID = "KEY_ADS_FB_ID";
    public static final String KEY_ADS_FB_SWITCH_PERCENTAGE = "KEY_ADS_FB_SWITCH_PERCENTAGE";
    public static final String KEY_FACEBOOK_ADS_TIMMER = "KEY_FACEBOOK_ADS_TIMMER";
    public static final String KEY_NETWORK_WIFI = "KEY_NETWORK_WIFI";
    public static final String KEY_NETWORK_4G = "KEY_NETWORK_4G";
    public static final String KEY_MAINTENANCE_AD = "KEY_MAINTENANCE_AD";
    public static final String KEY_MAINTENANCE_AD_URL = "KEY_MAINTENANCE_AD_URL";
    public static final String KEY_MAINTENANCE_AD_INFO = "KEY_MAINTENANCE_AD_INFO";
    public static final String KEY_MAINTENANCE_IN_GAME = "KEY_MAINTENANCE_IN_GAME";
    /**
     * These config keys are private, so they are reachable only through setSdkValue and the named
     * getters below.
     */
    private static final String KEY_CONTACTUS_EMAIL = "KEY_CONTACTUS_EMAIL";
    private static final String KEY_FACEBOOK_GM_ID = "KEY_FACEBOOK_GM_ID";
    private static final String KEY_VERSION_NUMBER = "KEY_VERSION_NUMBER";
    private static final String KEY_MAGIC_NUMBER = "KEY_MAGIC_NUMBER";
    private static final String KEY_MAGIC_NUMBER_EXP = "KEY_MAGIC_NUMBER_EXP";
    private static final String KEY_SPLASH_URLS = "KEY_SPLASH_URLS";
    private static final String KEY_SPLASH_NUMBER = "KEY_SPLASH_NUMBER";

    /**
     * None of these session, login and item code keys is in the config arrays, so setSdkValue
     * never overwrites them.
     */
    private static final String KEY_SESSION_TOKEN = "KEY_SESSION_TOKEN";
    private static final String KEY_ITEMCODE_LIST = "KEY_ITEMCODE_LIST";
    private static final String KEY_ITEMCODE_LIST_EXP = "KEY_ITEMCODE_LIST_EXP";
    private static final String KEY_HAS_GUEST_ACCOUNT = "KEY_HAS_GUEST_ACCOUNT";
    private static final String KEY_HAS_TIE = "KEY_HAS_TIE";
    private static final String KEY_LAST_USE_EMAIL = "KEY_LAST_USE_EMAIL";
    private static final String KEY_LAST_USE_UID_ACCOUNT = "KEY_LAST_USE_UID_ACCOUNT";
    private static final String KEY_LAST_USE_UID_INFO = "KEY_LAST_USE_UID_INFO";
    private static final String KEY_LAST_USE_UID_TYPE = "KEY_LAST_USE_UID_TYPE";
    private static final String KEY_LOGIN_COUNT = "KEY_LOGIN_COUNT";
    private static final String KEY_GCM_RECIPIENT_ID = "KEY_GCM_RECIPIENT_ID";

    /**
     * setSdkValue stores each key in this array as a string, so KEY_FB_LOGIN_SWITCH must be read
     * with getString despite its name. Moving a key to another array changes its stored type.
     */
    private static final String[] CONFIG_STRINGS = {KEY_WEBSITE_URL, KEY_HELP_URL, KEY_APK_URL,
            KEY_CONTACTUS_EMAIL, KEY_FACEBOOK_GM_ID, KEY_APPSFLYER_ID, KEY_FB_LOGIN_SWITCH, KEY_ADMOB_ID,
            KEY_ADS_FB_ID, KEY_MAINTENANCE_AD_URL, KEY_MAINTENANCE_AD_INFO};
    private static final String[] CONFIG_BOOLEANS = {KEY_ADS_ACTIVE, KEY_FB_ADS_ACTIVE, KEY_NETWORK_WIFI,
            KEY_NETWORK_4G, KEY_MAINTENANCE_AD, KEY_MAINTENANCE_IN_GAME, KEY_FB_PERMISSION};
    /**
     * If the field is present but not a number, optInt falls back to 0, and 0 is what gets stored.
     */
    private static final String[] CONFIG_INTS = {KEY_VERSION_NUMBER, KEY_ADS_FB_SWITCH_PERCENTAGE};
    private static final String[] CONFIG_LONGS = {KEY_MAGIC_NUMBER, KEY_MAGIC_NUMBER_EXP, KEY_FACEBOOK_ADS_TIMMER};

    private static final int DEFAULT_SPLASH_NUMBER = 3;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour; the 1000L makes the product a long.
     */
    private static final long ITEMCODE_LIST_LIFETIME = 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        return StaticHolder.getContext().getSharedPreferences("igsdk", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Removes every key, config, token and counters alike. It returns commit()'s result, which is
     * true only when the write reached storage.
     */
    public static boolean clear() {
        return prefs().edit().clear().commit();
    }

    /**
     * Strips the four-character "KEY_" prefix and lower-cases with the root locale, so the result
     * does not depend on the device language. For example, KEY_ADS_FB_SWITCH_PERCENTAGE becomes
     * "ads_fb_switch_percentage".
     */
    private static String field(String key) {
        return key.substring("KEY_".length()).toLowerCase(Locale.ROOT);
    }

    /**
     * Without a "data" object the store is left as it was. Only fields present in data are
     * written, so a field the response omits keeps its earlier value. The opt* reads coerce, so
     * "true" as a string stores true and a non-numeric int field stores 0.
     */
    public static void setSdkValue(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : CONFIG_STRINGS) {
            if (data.has(field(key))) editor.putString(key, data.optString(field(key)));
        }
        for (String key : CONFIG_BOOLEANS) {
            if (data.has(field(key))) editor.putBoolean(key, data.optBoolean(field(key)));
        }
        for (String key : CONFIG_INTS) {
            if (data.has(field(key))) editor.putInt(key, data.optInt(field(key)));
        }
        for (String key : CONFIG_LONGS) {
            if (data.has(field(key))) editor.putLong(key, data.optLong(field(key)));
        }
        // Kept as JSON array text. A present field that is not an array stores "[]" instead, so a
        // plain string gives an empty list.
        if (data.has(field(KEY_SPLASH_URLS))) {
            JSONArray urls = data.optJSONArray(field(KEY_SPLASH_URLS));
            editor.putString(KEY_SPLASH_URLS, urls != null ? urls.toString() : "[]");
        }
        // A present value of zero or less, or one that is not a number, removes the key so that
        // getSplashNumber falls back to 3. For example, -2 removes it and 5 stores 5.
        if (data.has(field(KEY_SPLASH_NUMBER))) {
            int number = data.optInt(field(KEY_SPLASH_NUMBER));
            if (number > 0) {
                editor.putInt(KEY_SPLASH_NUMBER, number);
            } else {
                editor.remove(KEY_SPLASH_NUMBER);
            }
        }
        // commit() writes synchronously on the calling thread, so this method blocks until storage
        // is updated.
        editor.commit();
    }

    public static void setCacheToken(String sessionid) {
        setString(KEY_SESSION_TOKEN, sessionid);
    }

    /**
     * Null until setCacheToken has stored a token; the web views post this value as sessionid.
     */
    public static String getLastToken() {
        return getString(KEY_SESSION_TOKEN, null);
    }

    /**
     * Writes the list and its expiry in one edit. Saved at time t ms, the expiry becomes t +
     * 3,600,000.
     */
    public static void setItemCodeList(String itemcodes) {
        prefs().edit().putString(KEY_ITEMCODE_LIST, itemcodes)
                .putLong(KEY_ITEMCODE_LIST_EXP, System.currentTimeMillis() + ITEMCODE_LIST_LIFETIME).apply();
    }

    public static String getItemCodeList() {
        return getString(KEY_ITEMCODE_LIST, null);
    }

    public static long getItemCodeListExp() {
        return getLong(KEY_ITEMCODE_LIST_EXP, 0L);
    }

    public static int getVersionNumber() {
        return getInt(KEY_VERSION_NUMBER, 0);
    }

    // 0 when unset or past its expiry (an expiry of 0 never ends)
    public static long getMagicNumber() {
        long exp = getMagicNumberExp();
        // Example: an expiry of 1,000 with the clock at 2,000 gives 0, while an expiry of 5,000 at
        // 2,000 gives the stored number. A negative expiry, like 0, never ends.
        if (exp > 0 && exp < System.currentTimeMillis()) {
            return 0L;
        }
        return getLong(KEY_MAGIC_NUMBER, 0L);
    }

    public static long getMagicNumberExp() {
        return getLong(KEY_MAGIC_NUMBER_EXP, 0L);
    }

    /**
     * This only ever sets true; clear() is the one way in this class back to false.
     */
    public static void setHasGuestAccount() {
        setBoolean(KEY_HAS_GUEST_ACCOUNT, true);
    }

    public static boolean getHasGuestAccount() {
        return getBoolean(KEY_HAS_GUEST_ACCOUNT, false);
    }

    public static void setHasTie() {
        setBoolean(KEY_HAS_TIE, true);
    }

    public static boolean getHasTie() {
        return getBoolean(KEY_HAS_TIE, false);
    }

    public static void setLastUseEmail(String email) {
        setString(KEY_LAST_USE_EMAIL, email);
    }

    public static String getLastUseEmail() {
        return getString(KEY_LAST_USE_EMAIL, "");
    }

    public static void setLastUseUIDAccount(String account) {
        setString(KEY_LAST_USE_UID_ACCOUNT, account);
    }

    public static void setLastUseUIDInfo(String info) {
        setString(KEY_LAST_USE_UID_INFO, info);
    }

    public static void setLastUseUIDType(String type) {
        setString(KEY_LAST_USE_UID_TYPE, type);
    }

    /**
     * Returns the JSON array text as stored by setSdkValue, or "" if never set; "" is not valid
     * JSON and needs its own check before parsing.
     */
    public static String getSplashUrlList() {
        return getString(KEY_SPLASH_URLS, "");
    }

    public static int getSplashNumber() {
        int number = getInt(KEY_SPLASH_NUMBER, DEFAULT_SPLASH_NUMBER);
        // setSdkValue never stores a value below 1, but setInt can, so this guard still returns 3
        // for any stored 0 or negative value.
        return number > 0 ? number : DEFAULT_SPLASH_NUMBER;
    }

    public static int getLoginCount() {
        return getInt(KEY_LOGIN_COUNT, 0);
    }

    public static void setLoginCount() {
        setInt(KEY_LOGIN_COUNT, getLoginCount() + 1);
    }

    public static String getGCMRecipientID() {
        return getString(KEY_GCM_RECIPIENT_ID, "");
    }

    public static String getFacebookGmId() {
        return getString(KEY_FACEBOOK_GM_ID, "");
    }

    public static String getContactusEmail() {
        return getString(KEY_CONTACTUS_EMAIL, "");
    }
}
