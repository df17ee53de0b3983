// Stand-in for the native engine's side of MainActivity: a Robolectric shadow that implements the
// eight native callbacks by recording each call, with its arguments and in order, in calls, and
// logging it under "NativeSide".
package com.garlano.nguides;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** The calls the native side received, as "name(arguments)"; filled from any thread, and
     * emptied by whoever reads them. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Waits, at most ten seconds, until the native side has received count calls. */
    public static void awaitCalls(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < deadline)
            Thread.sleep(5);
        Assert.assertEquals(count, calls.size());
    }

    private static void record(String call) {
        Log.i("NativeSide", call);
        calls.add(call);
    }

    @Implementation
    protected void FBLoginCallback(boolean loginOK) {
        record("FBLoginCallback(" + loginOK + ")");
    }

    @Implementation
    protected void FBPostCallback(boolean publishOK) {
        record("FBPostCallback(" + publishOK + ")");
    }

    @Implementation
    protected void POI_click_callback(String POI_id) {
        record("POI_click_callback(" + POI_id + ")");
    }

    @Implementation
    protected void edit_callback(String text) {
        record("edit_callback(" + text + ")");
    }

    @Implementation
    protected void http_callback() {
        record("http_callback()");
    }

    @Implementation
    protected void ok_cancel_callback(int button) {
        record("ok_cancel_callback(" + button + ")");
    }

    @Implementation
    protected void pop_view_callback() {
        record("pop_view_callback()");
    }

    @Implementation
    protected void request_quit_callback() {
        record("request_quit_callback()");
    }
}
