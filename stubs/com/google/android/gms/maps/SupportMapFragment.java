// Stand-in for Google Maps, a renderer that needs Google Play services and is not rebuilt here. It
// draws no tiles, but computes what the app reads back: the camera, the visible region, the markers
// and circles, the point under a touch, and the my-location fix from the LocationManager.
// The fragment is a framework one, as AppCompatActivity's fragment manager is. Its view is the map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(232, 234, 216));
        map = new GoogleMap(view);
        return view;
    }

    /**
     * The map is handed over on the main thread once the current work there is done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Before onCreateView the callback is dropped, unlike Google Maps, which calls it
                // once the map is ready.
                if (map != null)
                    callback.onMapReady(map);
            }
        });
    }
}
