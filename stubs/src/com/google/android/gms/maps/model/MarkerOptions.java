/*
 * Stand-in for the maps SDK's MarkerOptions (Google Play services is not on this host): the
 * position and title of a marker to add, set in builder style.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
