/*
 * Stand-in for the map service's OnMapReadyCallback (play-services maps, a map renderer backed by
 * a service).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
