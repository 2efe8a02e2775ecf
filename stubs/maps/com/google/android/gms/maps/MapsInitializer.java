// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Nothing to set up for the stand-in.
 */
public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
