/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of play-services-maps, which no registry
 * here serves: an immutable latitude/longitude pair, with only the members the library uses.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given; the library's LatLng clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
