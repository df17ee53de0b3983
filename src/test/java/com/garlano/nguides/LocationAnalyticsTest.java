/*
 * Robolectric tests of Main's location and analytics bridges. The first drives Main through a
 * shadow LocationManager across pause and resume and checks what location_available and
 * location_read report. The second reads the tracker's log lines to see which hits Main sends
 * while it is alive.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.garlano.drinkappeal.Main;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationAnalyticsTest {
    /**
     * Stamps the fix with the current wall-clock time and the current elapsed-realtime time.
     */
    private static Location fix(String provider, double longitude, double latitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationComesFromTheLastFixOrTheListenersWhileResumed() {
        ShadowLocationManager device = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.location_start();
        assertFalse(main.location_available());
        // With no fix yet, the read gives -1000 for both coordinates. The array order is
        // longitude, then latitude.
        assertArrayEquals(new double[] {-1000, -1000}, main.location_read(), 0);
        assertEquals(2, device.getLocationUpdateListeners().size());

        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -8.25, 41.5));
        // The update reaches Main's listener only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.location_available());
        assertArrayEquals(new double[] {-8.25, 41.5}, main.location_read(), 0);

        controller.pause();
        // Pausing removes every listener. The fix set while paused is the one read after resume,
        // so resume reads the last known fix.
        assertEquals(0, device.getLocationUpdateListeners().size());
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -9.5, 38.75));
        controller.resume();
        assertArrayEquals(new double[] {-9.5, 38.75}, main.location_read(), 0);
    }

    @Test
    public void trackerGetsTheLaunchThePagesAndTheEventsUntilDestroyed() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.start_tracker("UA-1");
        main.track_pageview("/bars");
        main.track_event("menu", "open", "drinks", 3);
        controller.pause().stop().destroy();
        main.track_pageview("/late");
        // Starting logs the 30 s dispatch period and an automatic /launched page view. After
        // destroy the tracker is stopped, so the late page view logs nothing.
        assertEquals(Arrays.asList("start UA-1 every 30 s", "pageview UA-1 /launched", "pageview UA-1 /bars",
                        "event UA-1 menu open drinks 3", "stop UA-1"),
                ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(entry -> entry.msg)
                        .collect(Collectors.toList()));
    }
}
