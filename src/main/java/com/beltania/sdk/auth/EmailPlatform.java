/*
 * Handles email-and-password accounts: login, registration, registration with binding, and
 * password recovery. register and registerBind set the shared flags that validate reads, then run
 * the same checks in _connect. _connect checks both inputs, hashes the trimmed password with MD5,
 * and sends the Base64 JSON of IGEmail to validate. recover posts only the game id and the email,
 * with no response callback.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.util.Base64;
import android.util.Patterns;

import com.google.gson.Gson;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Util;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.model.IGEmail;
import com.beltania.sdk.util.Properties;

import java.io.UnsupportedEncodingException;

public class EmailPlatform extends IGAuthPlatform {

    public EmailPlatform(Activity context, IGAuthManagerCallback callback) {
        super(context, callback, SDK.LOGIN_PLATFORM.email);
    }

    /**
     * Sets both flags, so validate picks the register URL and sends bind=true. Neither flag is
     * cleared here.
     */
    public void registerBind(String... logininfo) {
        mRegister = true;
        mBind = true;
        _connect(logininfo);
    }

    /**
     * Leaves mBind as earlier calls set it, so a register after a bind still sends bind=true.
     */
    public void register(String... logininfo) {
        mRegister = true;
        _connect(logininfo);
    }

    public void recover(String email) {
        String url = Properties.getAPIRecoverURL();
        HttpPostObject post = new HttpPostObject(url, null, "");
        post.putParam("game", mGAMEID);
        post.putParam("email", email);
        Util.httpPost(post);
    }

    @Override
    protected void _connect(String... logininfo) {
        // Each rejection reports through the callback without a network call: -3010 for no input,
        // -3012 for a bad email, -3013 for a short password.
        if (logininfo == null) {
            Console.e("EmailPlatform: must provide email and password.");
            mCallback.onConnected(this, null, -3010, null);
        } else if (logininfo.length == 2) {
            if (logininfo[0] == null || !Patterns.EMAIL_ADDRESS.matcher(logininfo[0]).matches()) {
                Console.e("EmailPlatform: must provide a valid email.");
                mCallback.onConnected(this, null, -3012, null);
            } else if (logininfo[1] == null || logininfo[1].trim().length() < 6) {
                Console.e("EmailPlatform: password length must at least 6 characters.");
                mCallback.onConnected(this, null, -3013, null);
            } else {
                Console.d("EmailPlatform: starting connect using email");
                IGEmail email = new IGEmail();
                email.email = logininfo[0];
                email.password = Util.md5(logininfo[1].trim());
                mAccountName = logininfo[0];
                Gson gson = new Gson();
                String base64_json = null;
                try {
                    // Base64.DEFAULT wraps lines, so the encoded string can contain newlines.
                    base64_json = Base64.encodeToString(gson.toJson(email).getBytes("UTF-8"), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                validate(base64_json);
            }
        } else {
            // Any count other than two passes the first element to validate unchanged, skipping
            // the checks above.
            validate(logininfo[0]);
        }
    }
}
