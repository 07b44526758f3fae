// Stand-in for Google Play services, which the app checks before opening the map; the map is the
// stand-in in com.google.android.gms.maps, always there.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
