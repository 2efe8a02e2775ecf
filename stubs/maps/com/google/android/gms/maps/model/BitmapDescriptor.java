// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for the map.
 */
public class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
