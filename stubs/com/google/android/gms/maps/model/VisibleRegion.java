// Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): a model class of the map.
package com.google.android.gms.maps.model;

/**
 * Lacks the four corner points Google Maps provides.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
