/*
 * Stand-in for Google Maps' Circle (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;

    public Circle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
