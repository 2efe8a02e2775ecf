// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
