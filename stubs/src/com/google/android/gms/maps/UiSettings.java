/*
 * Stand-in for the maps SDK's UiSettings (Google Play services is not on this host): keeps
 * whether the my-location button is offered.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
