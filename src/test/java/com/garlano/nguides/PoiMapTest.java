/*
 * Robolectric tests of Main's map bridge. Markers and the user position are set on Main, show_map
 * starts POI_Map for result with request code 1, and the test builds that activity itself from the
 * started intent. Taps go straight to the marker overlay's onTap, and its dialog decides whether
 * POI_Map finishes. handBack passes that result to Main, whose callbacks are read from
 * ShadowMainActivity.calls.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.garlano.drinkappeal.Main;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoiMapTest {
    private Main main;
    private ShadowActivity.IntentForResult started;

    @Before
    public void startMain() {
        ShadowMainActivity.calls.clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
        main.set_map_key("map key");
        // Clearing here gives each test an empty marker list.
        main.clear_markers();
    }

    private POI_Map showMap() {
        main.show_map(0, 0, 320, 480);
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // Robolectric does not launch started activities, so POI_Map is built here from the intent
        // Main started.
        return Robolectric.buildActivity(POI_Map.class, started.intent).setup().get();
    }

    private static MapView mapViewOf(POI_Map map) {
        ViewGroup content = map.findViewById(android.R.id.content);
        return (MapView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static AlertDialog tap(POI_Map map, int latitudeE6, int longitudeE6) {
        // onTap must report a hit, and the dialog appears only after the main looper runs.
        assertTrue(map.itemizedoverlay.onTap(new GeoPoint(latitudeE6, longitudeE6), mapViewOf(map)));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void handBack(POI_Map map) {
        shadowOf(main).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    @Test
    public void tappingAMarkerAndShowingItHandsItsIdToTheNativeSide() {
        main.add_marker("7", "Bar A", -8.5, 41.25);
        main.add_marker("9", "Bar B", -8.75, 41.5);
        main.set_user_pos(-8.25, 41.125);
        POI_Map map = showMap();

        // With a user position, the circle overlay comes first and the markers come second.
        assertEquals(Arrays.asList(map.circle_overlay, map.itemizedoverlay), map.mapOverlays);
        // Coordinates become microdegrees, so latitude 41.125 gives 41125000.
        assertEquals(41125000, map.circle_overlay.createItem(0).getPoint().getLatitudeE6());
        assertEquals(20, ((BitmapDrawable) map.blue_circle).getBitmap().getWidth());
        assertEquals(24, ((BitmapDrawable) map.drawable).getBitmap().getWidth());
        assertEquals(2, map.itemizedoverlay.size());
        assertEquals("Bar B", map.itemizedoverlay.createItem(1).getTitle());
        // Each marker's title is its name and its snippet is its id.
        assertEquals("9", map.itemizedoverlay.createItem(1).getSnippet());
        MapView mapView = mapViewOf(map);
        // add_marker takes longitude, then latitude. The map centres on the first marker, latitude
        // 41.25 and longitude -8.5, read as 41250000 and -8500000, at zoom 16.
        assertEquals(Arrays.asList(41250000, -8500000),
                Arrays.asList(mapView.getMapCenter().getLatitudeE6(), mapView.getMapCenter().getLongitudeE6()));
        assertEquals(16, mapView.getZoomLevel());

        AlertDialog dialog = tap(map, 41500000, -8750000);
        assertEquals("Bar B", shadowOf(dialog).getMessage().toString());
        // OK on the dialog finishes the map, and the result carries the tapped marker's id, 9.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isFinishing());
        handBack(map);
        assertEquals(Collections.singletonList("POI_click_callback(9)"), ShadowMainActivity.calls);
    }

    @Test
    public void cancellingLeavesTheMapOpenAndLeavingItPopsTheView() {
        main.set_user_pos(-8.25, 41.125);
        // clear_markers after set_user_pos drops the user circle too, so only the marker overlay
        // remains.
        main.clear_markers();
        main.add_marker("7", "Bar A", -8.5, 41.25);
        POI_Map map = showMap();
        assertEquals(Collections.singletonList(map.itemizedoverlay), map.mapOverlays);
        // A tap away from every marker reports no hit.
        assertFalse(map.itemizedoverlay.onTap(new GeoPoint(0, 0), mapViewOf(map)));

        tap(map, 41250000, -8500000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isFinishing());

        // Leaving with back answers RESULT_CANCELED, which Main reports as pop_view_callback.
        map.onBackPressed();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        handBack(map);
        assertEquals(Collections.singletonList("pop_view_callback()"), ShadowMainActivity.calls);
    }
}
