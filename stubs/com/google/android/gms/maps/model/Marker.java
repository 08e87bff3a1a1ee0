/*
 * Stand-in for Google Maps' Marker (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final float zIndex;
    private final boolean blue;
    private final GoogleMap map;
    private boolean infoWindowShown;
    private Object tag;

    public Marker(MarkerOptions options, GoogleMap map) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.zIndex = options.getZIndex();
        // Only an icon of exactly HUE_BLUE counts; any other hue, or no icon, shows red here,
        // unlike the Maps SDK.
        this.blue = options.getIcon() != null && options.getIcon().hue == BitmapDescriptorFactory.HUE_BLUE;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        map.show();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.show();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** True for a blue marker (HUE_BLUE), else it shows red. */
    public boolean isBlue() {
        return blue;
    }

    public void remove() {
        map.remove(this);
    }
}
