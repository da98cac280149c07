/*
 * Stand-in for the map service's UiSettings (play-services maps, a map renderer backed by a
 * service): keeps the switches it is given.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass;
    private boolean zoomControls;
    private boolean myLocationButton;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
