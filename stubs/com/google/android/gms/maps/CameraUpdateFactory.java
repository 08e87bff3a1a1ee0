/*
 * Stand-in for Google Maps' CameraUpdateFactory (see SupportMapFragment).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * The centre of the bounds, at the zoom where the larger side spans the map (a zoom level
     * halves the degrees shown; zoom 0 shows 360); the padding is left to the view.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        // Zoom comes from degrees alone, e.g. a span of 45 gives floor(log2 8) = 3, while Maps
        // fits the bounds to the view's pixels.
        float zoom = span > 0 ? (float) Math.floor(Math.log(360 / span) / Math.log(2)) : Float.MAX_VALUE;
        return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom);
    }
}
