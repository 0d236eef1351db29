/*
 * Signs in with Google. _connect builds sign-in options that ask for email, id and an ID token,
 * creates a GoogleApiClient, and starts the sign-in activity with request code 5467. The host
 * Activity must pass its result to onActivityResult. On success that method sends the ID token to
 * validate; on failure it logs the status and reports -3008. With no Activity the attempt only
 * logs, and the callback is never called.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.beltania.common.util.Console;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GooglePlatform extends IGAuthPlatform {
    private GoogleApiClient mGoogleApiClient;

    public GooglePlatform(Activity context, IGAuthManagerCallback callback) {
        super(context, callback, SDK.LOGIN_PLATFORM.google);
    }

    private AccountManagerCallback<GooglePlatform, Bundle> nGetTokenCallback = null;

    /**
     * Holds its owner only through a WeakReference, so a pending callback does not keep the owner
     * reachable.
     */
    public abstract class AccountManagerCallback<T, V> implements android.accounts.AccountManagerCallback<V> {
        protected WeakReference<T> mRef = null;

        public AccountManagerCallback(T ref) {
            mRef = new WeakReference<T>(ref);
        }
    }


    @Override
    protected void _connect(String... logininfo) {
        if (mContext != null) {
            Console.e("google context");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // This request code must match the one checked in onActivityResult.
            mContext.startActivityForResult(signInIntent, 5467);
        } else {
            Console.e("google null context");
        }
    }

    @Override
    public ArrayList<String> getAccountList() {
        return new ArrayList<String>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with the sign-in request code are read; all others are ignored.
        if (requestCode == 5467) {
            Console.e("google on result");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                String idToken = acct.getIdToken();
                validate(idToken);
                Console.e("google success - " + idToken);
            } else {
                Console.e("google fail " + result.getStatus().getStatusCode() + " " + result.getStatus().getStatusMessage() + " " + result.getStatus().getResolution());
                mCallback.onConnected(this, null, -3008, null);
            }
        }
    }
}
