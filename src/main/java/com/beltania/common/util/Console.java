/*
 * Sends messages to Logcat at debug, error, warning and verbose levels under SDK.TAG; a null
 * message is logged as the text "null".
 */
package com.beltania.common.util;

import android.util.Log;

import com.beltania.sdk.SDK;

public class Console {

    public static void d(Object message) {
        Log.d(SDK.TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(SDK.TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(SDK.TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(SDK.TAG, String.valueOf(message));
    }
}
