// Stand-in for the AdColony mediation adapter for Google Mobile Ads (com.jirbo.adcolony.AdColonyBundleBuilder).
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    private AdColonyBundleBuilder() {
    }

    /**
     * Always gives an empty Bundle here; the real AdColony builder puts into it the options that
     * were set on it.
     */
    public static Bundle build() {
        return new Bundle();
    }
}
