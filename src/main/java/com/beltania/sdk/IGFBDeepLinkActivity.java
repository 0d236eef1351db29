/*
 * Starts the Facebook SDK, asks it for deferred app link data and finishes at once without
 * waiting. The completion handler can run after the activity is gone, which is why it uses the
 * application context. It writes only a non-empty encoded query to KEY_SOURCE, so a missing link,
 * URI or query leaves any earlier source untouched.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.beltania.common.util.CacheVariable;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;

/**
 * Reads the Facebook deferred app link and keeps its query as the install source.
 */
public class IGFBDeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                Uri target = appLinkData != null ? appLinkData.getTargetUri() : null;
                String query = target != null ? target.getEncodedQuery() : null;
                if (query != null && !query.isEmpty()) {
                    CacheVariable.setString(CacheVariable.KEY_SOURCE, query);
                }
            }
        });
        finish();
    }
}
