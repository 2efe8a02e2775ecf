// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: target and zoom.
 */
public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
