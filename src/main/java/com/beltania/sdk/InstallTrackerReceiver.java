package com.beltania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;

/**
 * Receives com.android.vending.INSTALL_REFERRER, stores the query part of the
 * inbound app link as the install source and forwards the intent to the
 * CampaignTrackingReceiver.
 * */
public class InstallTrackerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores every broadcast except the Play Store install referrer.
        if(intent.getAction()!=null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            // A receiver can run before any activity has started, so Facebook is initialised here
            // before the app link is read.
            FacebookSdk.sdkInitialize(context);

            try {
                Uri targetUrl =
                        AppLinks.getTargetUrlFromInboundIntent(context, intent);
                if (targetUrl != null) {
                    String appLinkURL = targetUrl.toString();

                    // lastIndexOf gives -1 when there is no '?', so the whole URL is kept. For
                    // "...?a=1" the stored source is "a=1_InstallTracker".
                    String linkQuery = appLinkURL.substring(appLinkURL.lastIndexOf("?")+1);

                    CacheVariable.setString(CacheVariable.KEY_SOURCE,linkQuery+"_InstallTracker");

                }
                // pass the referrer on to google analytics
                new CampaignTrackingReceiver().onReceive(context, intent);
            } catch (Exception ex) {
                // The referrer is forwarded on both paths, so campaign tracking still gets it when
                // link parsing throws.
                Console.d("AppLink exxeption "+ex);
                // still pass the referrer on to google analytics
                new CampaignTrackingReceiver().onReceive(context, intent);
            }
        }

    }

}
