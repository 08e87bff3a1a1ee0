/*
 * Stand-in for Google Maps' Circle (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final GoogleMap map;

    public Circle(LatLng center, double radius, GoogleMap map) {
        this.center = center;
        this.radius = radius;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
