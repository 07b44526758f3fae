// Stand-in for androidx interpolator (served only as an AAR): the material "linear out, slow in"
// curve as a framework PathInterpolator.
package androidx.interpolator.view.animation;

import android.view.animation.PathInterpolator;

public class LinearOutSlowInInterpolator extends PathInterpolator {

    public LinearOutSlowInInterpolator() {
        super(0f, 0f, 0.2f, 1f);
    }
}
