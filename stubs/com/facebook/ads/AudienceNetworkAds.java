// Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: it serves
// no ad.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /**
     * No setup here, unlike the SDK.
     */
    public static void initialize(Context context) {
    }
}
