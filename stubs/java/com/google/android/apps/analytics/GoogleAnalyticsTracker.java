// Stand-in for the Google Analytics service: one shared tracker that logs each hit under its
// own logcat tag while started, and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
    private String account;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        // Ignores the context, and dispatchPeriod only appears in the log line, whereas the real
        // tracker schedules a dispatch at that interval.
        account = accountId;
        Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + " s");
    }

    public void trackPageView(String page) {
        if (account != null)
            Log.i(TAG, "pageview " + account + " " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        if (account != null)
            Log.i(TAG, "event " + account + " " + category + " " + action + " " + label + " " + value);
    }

    public void stop() {
        if (account != null)
            Log.i(TAG, "stop " + account);
        account = null;
    }
}
