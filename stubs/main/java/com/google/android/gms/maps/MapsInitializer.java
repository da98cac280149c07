/*
 * Stand-in for the map service's MapsInitializer (play-services maps, a map renderer backed by a
 * service): there is no service to start.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
