// Stand-in for the Google Maps v1 add-on (a renderer and tile service): keeps what its MapView
// is to show, the centre and the zoom level.
package com.google.android.maps;

public class MapController {
    GeoPoint center;
    int zoomLevel = 1;

    public void setCenter(GeoPoint point) {
        center = point;
    }

    public int setZoom(int zoomLevel) {
        // Stored unchecked here; the add-on clamps the level to the map's range.
        this.zoomLevel = zoomLevel;
        return zoomLevel;
    }
}
