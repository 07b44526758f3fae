// Stand-in for Google Maps, a renderer that needs Google Play services and is not rebuilt here. It
// draws no tiles, but computes what the app reads back: the camera, the visible region, the markers
// and circles, the point under a touch, and the my-location fix from the LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A web Mercator map on a view: at zoom z the world is 256 * 2^z dp wide, centred on the camera's
 * target. Markers are views on it; a click on one goes to the marker listener and then shows the
 * adapter's info window, whose click goes to the info-window listener.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private PointF touch;
    private Marker infoMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
        // Touches only note the down point for the click handlers; the map can't be dragged or
        // pinched, unlike Google Maps, whose gestures move the camera.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    touch = new PointF(event.getX(), event.getY());
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoMarker != null)
                    infoMarker.hideInfoWindow();
                if (mapClickListener != null)
                    mapClickListener.onMapClick(touchedPoint());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mapLongClickListener == null)
                    return false;
                mapLongClickListener.onMapLongClick(touchedPoint());
                return true;
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeMarkers();
            }
        });
    }

    public void setMapType(int type) {
        // Only stored: every type looks the same, as no tiles are drawn.
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only gates getMyLocation: no dot is drawn and no permission is checked, unlike Google
        // Maps, which throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        placeMarkers();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(camera);
    }

    /**
     * The camera arrives at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        // Tilt and bearing are ignored: the region is the flat rectangle between the bottom-left
        // and top-right corners, unlike Google Maps, which turns and tilts it.
        return new Projection(new LatLngBounds(fromScreen(0, view.getHeight()), fromScreen(view.getWidth(), 0)));
    }

    /**
     * The last fix of the GPS, or else of the network, while the my-location layer is on.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public Circle addCircle(CircleOptions options) {
        // The circle is neither kept nor drawn, unlike Google Maps, which shows it on the map.
        return new Circle(options);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(view.getContext(), options);
        marker.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerClicked(marker);
            }
        });
        view.addView(marker.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        markers.add(marker);
        place(marker);
        return marker;
    }

    private void markerClicked(final Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        // Not consumed: the map centres on the marker and opens its info window.
        moveCamera(new CameraUpdate(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
        // Without an adapter no window opens, unlike Google Maps, whose default window shows the
        // marker's title and snippet.
        if (infoWindowAdapter == null)
            return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents == null)
                return;
            if (contents.getParent() != null)
                ((ViewGroup) contents.getParent()).removeView(contents);
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        if (infoMarker != null)
            infoMarker.hideInfoWindow();
        infoMarker = marker;
        marker.showInfoWindow(window);
    }

    private void placeMarkers() {
        for (Iterator<Marker> removed = markers.iterator(); removed.hasNext(); )
            if (removed.next().getView().getParent() == null)
                removed.remove();
        for (Marker marker : markers)
            place(marker);
    }

    private void place(Marker marker) {
        View markerView = marker.getView();
        PointF point = toScreen(marker.getPosition());
        markerView.setX(point.x - markerView.getMeasuredWidth() / 2f);
        markerView.setY(point.y - markerView.getMeasuredHeight());
    }

    private LatLng touchedPoint() {
        return touch != null ? fromScreen(touch.x, touch.y) : camera.target;
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    private static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    private PointF toScreen(LatLng point) {
        double size = worldSize();
        return new PointF((float) (worldX(point.longitude, size) - worldX(camera.target.longitude, size) + view.getWidth() / 2.0),
                (float) (worldY(point.latitude, size) - worldY(camera.target.latitude, size) + view.getHeight() / 2.0));
    }

    private LatLng fromScreen(double x, double y) {
        double size = worldSize();
        double wx = worldX(camera.target.longitude, size) + x - view.getWidth() / 2.0;
        double wy = worldY(camera.target.latitude, size) + y - view.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
    }
}
