// Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): a model class of the map.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;
    /**
     * Defaults 0 and 0, unlike Google Maps' width 10 and black.
     */
    float strokeWidth;
    int strokeColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }
}
