/*
 * Stand-in for the maps SDK's OnMapReadyCallback (Google Play services is not on this host).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
