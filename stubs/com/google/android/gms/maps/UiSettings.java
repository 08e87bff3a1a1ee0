/*
 * Stand-in for Google Maps' UiSettings: the map's gesture and control switches, kept only (the
 * stand-in map has no gestures or controls).
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compass = true, scroll = true, tilt = true, zoomControls, zoomGestures = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
