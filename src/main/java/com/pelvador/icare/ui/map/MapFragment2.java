/*
 * A SupportMapFragment that wraps getMapAsync's callback. After the caller's callback runs, the
 * listener hears onMapStateChanged, with true the first time and false after that. onDestroyView
 * reports onMapStateCleared before the view goes.
 */
package com.pelvador.icare.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The app's map fragment: a SupportMapFragment that tells a MapStateListener when its map is ready
 * and when its view goes.
 */
public class MapFragment2 extends SupportMapFragment {
    private MapStateListeners.MapStateListener mapStateListener;
    /**
     * Never reset, even in onDestroyView, so a map that comes up for a recreated view reports
     * false.
     */
    private boolean mapShown = false;

    public void setMapStateListener(MapStateListeners.MapStateListener listener) {
        mapStateListener = listener;
    }

    @Override
    public void getMapAsync(final OnMapReadyCallback callback) {
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The caller's callback runs before the listener is told.
                callback.onMapReady(map);
                if (mapStateListener != null) mapStateListener.onMapStateChanged(!mapShown);
                mapShown = true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mapStateListener != null) mapStateListener.onMapStateCleared();
        super.onDestroyView();
    }
}
