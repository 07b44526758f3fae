// Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): a model class of the map.
package com.google.android.gms.maps.model;

/**
 * Stores the circle's center, radius and stroke from its options or setters, but this stub reads
 * back only the stroke color, unlike Google Maps, whose Circle also has getCenter, getRadius and
 * getStrokeWidth.
 */
public final class Circle {

    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
