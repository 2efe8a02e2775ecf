// Stand-in for Google's maps client (com.google.android.gms.maps), which needs the Play services
// app and Google's map servers: it draws no tiles, it keeps what the app puts on the map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * An image laid over the map within bounds.
 */
public class GroundOverlay {
    private final List<GroundOverlay> map;
    public BitmapDescriptor image;
    public final float transparency;
    public final LatLngBounds bounds;
    public boolean visible = true;

    public GroundOverlay(List<GroundOverlay> map, GroundOverlayOptions options) {
        this.map = map;
        this.image = options.image;
        this.transparency = options.transparency;
        this.bounds = options.bounds;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
