/*
 * Stand-in for Google Maps' GoogleMap: keeps the camera, markers and circles and writes them as
 * text into the view of its SupportMapFragment.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoom = MAX_ZOOM;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private TextView view;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    public void setMapType(int type) {
        // Only stored: the text view looks the same for any map type, whereas the library switches
        // the tiles.
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, update.zoom));
        show();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, whereas the library moves the camera in an animation.
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Pads the text view rather than the map, and drops the call while there is no view; the
        // library keeps the padding and shifts the camera centre and the controls by it.
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        show();
    }

    /** Takes a removed marker or circle off the map. */
    public void remove(Object markerOrCircle) {
        markers.remove(markerOrCircle);
        circles.remove(markerOrCircle);
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        show();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options.getCenter(), options.getRadius(), this);
        circles.add(circle);
        show();
        return circle;
    }

    /** Writes the camera, the markers (* = info window shown, blue or red) and the circles into the view. */
    public void show() {
        if (view == null) return;
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map %.5f, %.5f zoom %.0f",
                target.latitude, target.longitude, zoom));
        for (Marker m : markers) {
            text.append(String.format(Locale.US, "\n%s %s %s (%.5f, %.5f)", m.isInfoWindowShown() ? "*" : "-",
                    m.isBlue() ? "blue" : "red", m.getTitle(), m.getPosition().latitude, m.getPosition().longitude));
        }
        for (Circle c : circles) {
            text.append(String.format(Locale.US, "\no %.0f m around (%.5f, %.5f)", c.getRadius(),
                    c.getCenter().latitude, c.getCenter().longitude));
        }
        view.setText(text);
    }
}
