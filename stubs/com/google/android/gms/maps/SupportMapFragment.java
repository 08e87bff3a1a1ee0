/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is served only for AndroidX):
 * a fragment that shows, instead of map tiles, the camera's centre and zoom, the markers' colours
 * and titles and the circles, and hands its GoogleMap out through getMapAsync. The stand-in takes
 * no touches, so its markers can't be tapped.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xffe8eef0);
        view.setTextColor(0xff202020);
        view.setPadding(16, 16, 16, 16);
        map.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    /** Calls back on the main thread with this fragment's map. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here, while Maps throws unless getMapAsync is called on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
