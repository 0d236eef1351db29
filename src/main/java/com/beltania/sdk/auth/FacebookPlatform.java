/*
 * Signs in through the Facebook SDK. The constructor registers a login callback on the
 * LoginManager singleton. _connect picks the login behaviour from a cached switch and requests
 * read permissions. The host Activity must forward results to onActivityResult, which hands login
 * results to the CallbackManager and so to that callback. On success the callback caches the token
 * with a seven-day expiry, may request publish permission once, and calls validate. Cancel, error
 * and missing-token cases report -3008 without contacting the server.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.sdk.GoogleAnalyticHelper;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.widget.IGFacebookView;

import java.util.Arrays;
import java.util.Set;

public class FacebookPlatform extends IGAuthPlatform {

    private transient IGFacebookView webDialog = null;
    private transient IGAuthManagerCallback web_callback = null;
    private String accessToken = null;
    private long timeout = 0;

    private static final int REQUEST_CODE_READ = 635352380;
    private static final int REQUEST_CODE_WRITE = 735352380;

    /**
     * Cleared on first use, so publish permission is requested at most once per instance.
     */
    private boolean facebookPublishLogin = true;

    CallbackManager callbackManager;

    public FacebookPlatform(Activity context, IGAuthManagerCallback callback) {
        super(context, callback, SDK.LOGIN_PLATFORM.fb);
        // Without an Activity the manager stays null, yet it is still passed to registerCallback
        // below and used in onActivityResult.
        if (mContext != null) {
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is taken from the SDK's current access token rather than from
                        // loginResult.
                        accessToken = AccessToken.getCurrentAccessToken().getToken();
                        if (accessToken != null) {
                            Set<String> permission = AccessToken.getCurrentAccessToken().getPermissions();

                            Console.e("facebook success ");
                            Console.e("facebook class " + permission.toString());

                            Console.e("facebook_token:" + accessToken);
                                try {
                                    // The publish request runs only when the cached permission
                                    // flag is on and the granted set lacks publish_actions. Its
                                    // result comes back through this same onSuccess, and the
                                    // current run still continues on to validate below.
                                    boolean fbPermission = CacheVariable.getBoolean(CacheVariable.KEY_FB_PERMISSION, false);
                                    if(fbPermission)
                                        if (!permission.contains("publish_actions")){
                                            if (facebookPublishLogin) {
                                                Console.e("facebook publish login ");
                                                facebookPublishLogin = false;
                                                LoginManager.getInstance().logInWithPublishPermissions(mContext, Arrays.asList("publish_actions"));
                                                }
                                            }
                                } catch (Exception e){
                                    // Any exception here is only reported as an analytics event,
                                    // so the login carries on.
                                    GoogleAnalyticHelper.googleAnalyticEvent("facebook_permission", "debug_", e.getLocalizedMessage(), 1L);
                                }
                            SDK.analytic_event(mContext, "LOGIN", "CLICK", "FACEBOOK_RETURN_SUCCESS", 1);
                            // Bundle of a callback result
                            final Bundle bundle = new Bundle();
                            bundle.putString("authtoken", accessToken);
                            bundle.putString("accountType", "com.facebook.auth.login");
                            CacheVariable.setString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, accessToken);
                            // The expiry is now plus 1000*60*60*24*7 = 604,800,000 ms, or seven
                            // days, and the product stays within int range.
                            CacheVariable.setLong(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN_EXP, System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
                            validate(accessToken);
                        } else {
                            Console.e("facebook_token_null");
                            mCallback.onConnected(FacebookPlatform.this, null, -3008, null);
                            SDK.analytic_event(mContext, "LOGIN", "CLICK", "FACEBOOK_RETURN_FAILED", 1);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Console.e("facebook_login_track --- on cancel");
                        // Logs out so the next attempt starts without a leftover session.
                        LoginManager.getInstance().logOut();
                        mCallback.onConnected(FacebookPlatform.this, null, -3008, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Console.e("facebook_login_track --- on error " + exception.getLocalizedMessage());
                        timeout = 0;
                        // Only an authorization failure with a current token forces a logout.
                        // Other errors leave the SDK session as it is.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                        mCallback.onConnected(FacebookPlatform.this, null, -3008, null);
                    }
                });

    }

    @Override
    protected void _connect(String... logininfo) {
        Console.e("facebook _connect");
        // A cached value of "fbweb" forces the web flow. Any other value, including the "fbapp"
        // default, uses the native app with web fallback.
        String loginSwitch = CacheVariable.getString(CacheVariable.KEY_FB_LOGIN_SWITCH, "fbapp");
            if(loginSwitch.equals("fbweb")){
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
            } else
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        // The result arrives later, through onActivityResult and then the callback registered in
        // the constructor.
        LoginManager.getInstance().logInWithReadPermissions(mContext, Arrays.asList("public_profile", "user_friends"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook login request code is handled. Other Facebook codes and non-Facebook
        // codes are ignored.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
