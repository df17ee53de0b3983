// Stand-in for the Google Maps v1 add-on (a renderer and tile service): a layer of items that
// share one marker. A tap on the map comes in through onTap(GeoPoint, MapView).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Bounds the marker so that the point is at its bottom centre. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    /** Bounds the marker so that the point is at its centre. */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++)
            items.add(createItem(i));
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** Hands a tap on the populated item at that point to onTap(index). */
    public boolean onTap(GeoPoint point, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            GeoPoint itemPoint = items.get(i).getPoint();
            // A tap counts only when its coordinates equal an item's exactly in this stub; the
            // Maps add-on instead tests the tap against each item's drawn marker bounds.
            if (itemPoint.getLatitudeE6() == point.getLatitudeE6()
                    && itemPoint.getLongitudeE6() == point.getLongitudeE6())
                return onTap(i);
        }
        return false;
    }
}
