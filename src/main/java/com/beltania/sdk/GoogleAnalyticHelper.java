/*
 * Keeps one static tracker, created by googleAnalyticInitialize from the ga_trackingId string
 * resource with exception reporting and automatic activity screens turned on. The other methods
 * send a new-session screen view, a named screen view or an event through it. They do nothing
 * until initialization has run, and a second initialize replaces the tracker.
 */
package com.beltania.sdk;

import android.content.Context;

import com.beltania.common.util.Res;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticHelper {

    private static Tracker tracker = null;

    public static void googleAnalyticInitialize(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(Res.getString("ga_trackingId"));
        tracker.enableExceptionReporting(true);
        tracker.enableAutoActivityTracking(true);
    }

    public static void googleAnalyticSessionStart() {
        if (tracker != null) {
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        }
    }

    public static void googleAnalyticScreen(String name) {
        if (tracker != null) {
            // The screen name stays set on the tracker, so later hits also carry it.
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void googleAnalyticEvent(String category, String action, String label, long value) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }
}
