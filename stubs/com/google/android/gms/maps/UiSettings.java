// Stand-in for Google Maps, a renderer that needs Google Play services and is not rebuilt here. It
// draws no tiles, but computes what the app reads back: the camera, the visible region, the markers
// and circles, the point under a touch, and the my-location fix from the LocationManager.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * The stand-in draws no buttons.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
