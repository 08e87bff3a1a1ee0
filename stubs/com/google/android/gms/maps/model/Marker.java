/*
 * Stand-in for Google Maps' Marker (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final GoogleMap map;
    private boolean infoWindowShown;

    public Marker(LatLng position, String title, GoogleMap map) {
        this.position = position;
        this.title = title;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        map.show();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
