// Stand-in for androidx interpolator (served only as an AAR): the material "fast out, linear in"
// curve as a framework PathInterpolator.
package androidx.interpolator.view.animation;

import android.view.animation.PathInterpolator;

public class FastOutLinearInInterpolator extends PathInterpolator {

    public FastOutLinearInInterpolator() {
        super(0.4f, 0f, 1f, 1f);
    }
}
