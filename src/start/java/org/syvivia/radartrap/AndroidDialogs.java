/*
 * Replaces Robolectric's handling of three managed-dialog calls on Activity so each one runs the
 * framework's own Activity code instead. Every override reaches that code through a reflector
 * bound to the real activity, and returns or does whatever it does, so the dialog lifecycle
 * follows the platform's order.
 */
package org.syvivia.radartrap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: Robolectric's own showDialog calls onPrepareDialog only
 * when a dialog is first made, and before the dialog has its views; Android creates the dialog
 * first and prepares it on every show. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }
}
