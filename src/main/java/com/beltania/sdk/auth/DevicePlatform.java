/*
 * Logs in as a guest: it reads the "deviceid" field from the JSON that Util.generateDeviceID
 * returns and sends it to validate under the device platform, with the account name Guest.
 */
package com.beltania.sdk.auth;

import android.app.Activity;

import com.beltania.common.util.Util;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePlatform extends IGAuthPlatform {

    public DevicePlatform(Activity context, IGAuthManagerCallback callback) {
        super(context, callback, SDK.LOGIN_PLATFORM.device);
    }

    @Override
    protected void _connect(String... logininfo) {
        // If the JSON fails to parse, the stack trace is printed and the default value is sent.
        String device_json = Util.generateDeviceID();
        String deviceid = "";
        try {
            deviceid = new JSONObject(device_json).getString("deviceid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAccountName = "Guest";
        validate(deviceid);
    }
}
