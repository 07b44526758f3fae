// Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: it serves
// no ad.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
