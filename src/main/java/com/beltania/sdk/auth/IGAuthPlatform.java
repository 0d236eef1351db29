/*
 * Shared base of the login platforms. Subclasses gather a credential in _connect and pass it to
 * validate, which posts it to the login or register URL along with the game id, device id, bind
 * flag and push recipient id. The server reply comes back to onHttpResponse. On success it caches
 * the session and the last-used account and reports status 1 through the callback; otherwise it
 * reports an error code. mBind and mRegister must be set before _connect runs, because validate
 * and onHttpResponse read them. The context and callback are transient, so they are not
 * serialized.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Util;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.util.Properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IGAuthPlatform implements HttpPostObject.HttpResponseCallback, Serializable {

    // account activity
    protected transient Activity mContext = null;
    /**
     * Receives every outcome: status 1 means success, and other values are error codes or HTTP
     * statuses. It is null after deserialization until setCallback is called.
     */
    protected transient IGAuthManagerCallback mCallback = null;
    /**
     * Read once at construction. A null value makes validate fail with -3001.
     */
    protected String mGAMEID = null;
    protected SDK.LOGIN_PLATFORM mPlatform = null;
    protected boolean mBind = false;
    protected boolean mRegister = false;
    /**
     * Set by subclasses before validate. When non-null, it is stored as the last-used account on
     * success.
     */
    protected String mAccountName = null;

    public IGAuthPlatform(Activity context, IGAuthManagerCallback callback,
                          SDK.LOGIN_PLATFORM platform) {
        mContext = context;
        mCallback = callback;
        mGAMEID = Properties.getGameID();
        mPlatform = platform;
        Console.d("Platform Created " + mBind);
    }

    public void setCallback(IGAuthManagerCallback callback) {
        mCallback = callback;
    }

    public SDK.LOGIN_PLATFORM getPlatform() {
        return mPlatform;
    }

    public List<String> getAccountList() {
        return new ArrayList<String>();
    }

    protected abstract void _connect(String... logininfo);

    /**
     * Clears both flags, so a plain login never reuses an earlier bind or register state.
     */
    public void connect(String... logininfo) {
        mBind = false;
        mRegister = false;
        _connect(logininfo);
    }

    /**
     * Does not clear mRegister, so a bind after a register still posts to the register URL.
     */
    public void bind(String... logininfo) {
        mBind = true;
        _connect(logininfo);
        Console.d("bind " + mBind);
    }

    /**
     * Empty by default. Platforms that start an Activity override it to receive the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    @Override
    public void onHttpResponse(HttpPostObject httpObject, String result,
                               int status) {
        if (result != null) {
            try {
                Console.d("IGAuthPlatform: decoding server response");
                JSONObject response = new JSONObject(result);
                // err_code 1 with a sessionid in data is the only success path. Any other err_code
                // is passed on as the failure status.
                if (response.has("err_code")
                        && response.getInt("err_code") == 1) {
                    JSONObject data = response.getJSONObject("data");
                    if (data != null && data.has("sessionid")) {
                        // The tie flag is set only for bind requests.
                        if (mBind)
                            CacheVariable.setHasTie();
                        CacheVariable.setCacheToken(data.getString("sessionid"));
                        if (data.has("clientid"))
                            CacheVariable.setString(CacheVariable.KEY_MQTT_CLIENTID, data.getString("clientid"));
                        if (mAccountName != null) {
                            CacheVariable.setLastUseUIDAccount(mAccountName);
                            // The last email is kept only when the request's platform parameter
                            // was email.
                            if ("email".equals(httpObject.getParam("platform")))
                                CacheVariable.setLastUseEmail(mAccountName);
                        }
                        CacheVariable.setLastUseUIDInfo(httpObject.getParam("info"));
                        CacheVariable.setLastUseUIDType(httpObject.getParam("platform"));

                        SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_SUCCESS", 1);

                        // newuser is read before the callback runs. If it is missing, the
                        // JSONException sends control to the decode-error path after the caches
                        // above have already been written.
                        mCallback.onConnected(IGAuthPlatform.this,
                                data.getString("sessionid"), 1, data.getBoolean("newuser"));
                        if (data.getBoolean("newuser")) {
                            // Deep-link events and the tracking post run only for new users with a
                            // non-empty cached source.
                            if (!"".equals(CacheVariable.getString("KEY_SOURCE", ""))) {
                                SDK.analytic_event(mContext, "FB_DeepLink", "FB_"+ CacheVariable.getString("KEY_SOURCE", ""),
                                        CacheVariable.getString("KEY_SOURCE", ""), 1);
                                SDK.fb_event("FB_DeepLink_"+ CacheVariable.getString("KEY_SOURCE", ""), 1.0, null);
                                registerTrack(data.getString("sessionid"));
                            }
                        }
                        Long currentTime = System.currentTimeMillis();
                        Integer error_code = response.getInt("err_code");

                        try {
                            Bundle params = new Bundle();
                            params.putString("Login_status", error_code.toString());
                            params.putString("Login_time", currentTime.toString());
                        } catch (Exception e) {
                        }
                    } else {
                        handleErrorDecodingResponse();
                    }
                } else if (response.has("err_code")) {
                    // Any server error clears the cached Facebook write token and zeroes its
                    // expiry.
                    CacheVariable.setString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, "");
                    CacheVariable.setLong(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN_EXP, 0);

                    Long currentTime = System.currentTimeMillis();

                    Bundle params = new Bundle();
                    params.putString("Login_status", response.getString("err_code"));
                    params.putString("Login_time", currentTime.toString());

                    SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_ERROR_" + response.getInt("err_code"), 1);

                    mCallback.onConnected(this, null, response.getInt("err_code"), null);
                    Console.e("IGAuthPlatform: server response with error "
                            + response.getInt("err_code"));
                } else {
                    handleErrorDecodingResponse();
                }
            } catch (JSONException e) {
                handleErrorDecodingResponse();
                e.printStackTrace();
            }
        } else {
            SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_NO_RESPONSE", 1);
            // A null body passes the HTTP status itself as the result code.
            mCallback.onConnected(this, null, status, null);
            Console.w("IGAuthPlatform: error connecting server");
        }
    }

    /**
     * Reports -3005 for replies that are not valid JSON, lack err_code, or succeed without a
     * sessionid.
     */
    private void handleErrorDecodingResponse() {
        SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_WRONG_JSON_FORMAT", 1);
        mCallback.onConnected(IGAuthPlatform.this, null, -3005,
                null);
        Console.w("IGAuthPlatform: decoding server response error");
    }

    public void validate(String loginToken) {
        Console.e("IGAuthPlatform: connecting to sdk server for login verification");
        if (mGAMEID == null) {
            // Fails without a network call. The platform argument is null here, unlike the other
            // callback calls in this class.
            mCallback.onConnected(null, null, -3001, null);
        } else {
            String url = Properties.getAPILoginURL();
            // mRegister switches to the register URL. The bind flag is sent as the text "true" or
            // "false".
            if (mRegister) {
                url = Properties.getAPIRegisterURL();
            }
            HttpPostObject post = new HttpPostObject(url, IGAuthPlatform.this, "");
            post.putParam("game", mGAMEID);
            post.putParam("platform", mPlatform.toString());
            post.putParam("info", loginToken);
            post.putParam("device", Util.generateDeviceID());
            post.putParam("bind", "" + mBind);
            post.putParam("recipientid", CacheVariable.getGCMRecipientID());
            // source is sent only when the cached value is non-empty.
            if (CacheVariable.getString(CacheVariable.KEY_SOURCE, "") != null && !"".equals(CacheVariable.getString(CacheVariable.KEY_SOURCE, "")))
                post.putParam("source", CacheVariable.getString(CacheVariable.KEY_SOURCE, ""));
            Util.httpPost(post);
        }
    }

    /**
     * Sends a tracking post whose reply is only logged. The post is skipped when the tracking URL
     * is empty.
     */
    private void registerTrack(String session) {
        HttpPostObject.HttpResponseCallback callback = new HttpPostObject.HttpResponseCallback() {
            @Override
            public void onHttpResponse(HttpPostObject postObject, String result, int status) {
                Console.d("REGISTERCALL " + status + " " + result);
            }
        };

        String TrackingURL = Properties.getTrackURL();
        Console.d("Track URL: " + TrackingURL);
        if (!"".equals(TrackingURL)) {
            HttpPostObject post = new HttpPostObject(Properties.getTrackURL(), callback, "");
            post.putParam("sessionid", session);
            post.putParam("game", mGAMEID);
            post.putParam("source", CacheVariable.getString("KEY_SOURCE", ""));
            post.putParam("ip", SDK.getLocalIpAddress());
            post.putParam("platform", mPlatform.toString());
            Util.httpPost(post);
        } else {
            Console.d("Track URL missing");
        }
    }
}
