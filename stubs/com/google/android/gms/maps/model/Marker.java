// Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): a model class of the map.
// A marker is an image view on the map's view; the map places it and handles its clicks.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {

    private final LatLng position;
    private final ImageView view;
    private View infoWindow;

    public Marker(Context context, MarkerOptions options) {
        position = options.position;
        view = new ImageView(context);
        view.setContentDescription(options.title);
        // With no icon, the image stays empty here, where Google Maps draws its default marker.
        if (options.icon != null)
            view.setImageBitmap(options.icon.bitmap);
    }

    public LatLng getPosition() {
        return position;
    }

    public View getView() {
        return view;
    }

    /**
     * Shows the window at the marker, on the map's view.
     */
    public void showInfoWindow(View window) {
        hideInfoWindow();
        infoWindow = window;
        ((ViewGroup) view.getParent()).addView(window);
        window.setX(view.getX());
        window.setY(view.getY());
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() != null)
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        infoWindow = null;
    }

    public void remove() {
        hideInfoWindow();
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
