// Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: it serves
// no ad.
// The banner is an empty view of the banner's height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

    private final int heightPx;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        heightPx = (int) (adSize.height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), heightPx);
    }

    /**
     * Loads nothing and calls no listener; the SDK fetches a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
