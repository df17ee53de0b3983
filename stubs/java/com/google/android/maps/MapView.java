// Stand-in for the Google Maps v1 add-on (a renderer and tile service): a plain View that holds
// the overlays and the controller of a map, and draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController();

    public MapView(Context context, String apiKey) {
        // The key is ignored here; the add-on needs it to fetch map tiles.
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** No tiles are drawn, so there are no zoom controls to show. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return controller.center;
    }

    public int getZoomLevel() {
        return controller.zoomLevel;
    }
}
