// Stand-in for androidx core's ViewCompat (served only as an AAR): the one call the app makes,
// answered by the framework's own view animator.
package androidx.core.view;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewCompat {

    public static ViewPropertyAnimator animate(View view) {
        // Framework animator here; ViewCompat returns ViewPropertyAnimatorCompat.
        return view.animate();
    }
}
