// Stand-in for the Google Maps v1 add-on (a renderer and tile service): the activity a MapView
// lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
