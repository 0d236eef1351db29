// Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.SignInActivity):
// it signs in at once and answers RESULT_OK with an id token.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInActivity extends Activity {
    public static final String EXTRA_ID_TOKEN = "idToken";
    // one Google account per install: the id token stays the same for the whole process
    private static final String ID_TOKEN = "gidtoken-" + UUID.randomUUID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, ID_TOKEN));
        finish();
    }
}
