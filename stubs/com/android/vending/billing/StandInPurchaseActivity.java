// Stand-in for Google Play's purchase screen: the user pays nothing, so it finishes at once with RESULT_CANCELED.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
