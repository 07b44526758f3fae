// Stand-in for Google Play services, which the app checks before opening the map; the map is the
// stand-in in com.google.android.gms.maps, always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device has.
        return ConnectionResult.SUCCESS;
    }
}
