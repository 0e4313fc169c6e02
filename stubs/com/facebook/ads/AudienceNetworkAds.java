// Stand-in for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds (SDK set-up). The
// stand-in has no ads process of its own and nothing to set up.
package com.facebook.ads;

import android.app.Application;
import android.content.Context;

public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) {
        String name = Application.getProcessName();
        return name != null && name.endsWith(":adnw");
    }

    public static void initialize(Context context) {
    }
}
