// Stand-in for the ad SDK, which is not served here: it serves no ads and reaches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "stand-in ads initialized for " + applicationCode);
    }
}
