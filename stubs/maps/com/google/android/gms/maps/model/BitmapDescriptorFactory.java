// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    /**
     * @throws IllegalArgumentException when the file is not a readable image
     */
    public static BitmapDescriptor fromPath(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("no image at " + path);
        }
        return new BitmapDescriptor(bitmap);
    }
}
