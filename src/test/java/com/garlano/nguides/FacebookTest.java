/*
 * Robolectric tests of Main's Facebook bridge against a local HttpServer that plays the graph API
 * and accepts only the token "abc". start launches that server on a free port, points the
 * facebook.graph.url property that Facebook.request reads at it, and builds Main. answer records
 * the decoded fields of each request in received. login drives FBLogin through the authorization
 * activity it starts for result and feeds a chosen result back. The tests then compare what
 * reached the native side, as recorded in ShadowMainActivity.calls, with the expected callback
 * strings.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garlano.drinkappeal.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private HttpServer graph;
    /**
     * Holds the fields of the latest request only, because answer clears it first, plus a "path"
     * entry such as "GET /me".
     */
    private final Map<String, String> received = new HashMap<>();
    private Main main;

    /** A graph that knows the token "abc": it answers an id made of what it was sent. */
    @Before
    public void start() throws IOException {
        // calls is static, so it is emptied here; otherwise callbacks from an earlier test would
        // shift the expected lists.
        ShadowMainActivity.calls.clear();
        // Port 0 lets the system pick a free port, and getAddress() reads it back for the property
        // below.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", this::answer);
        graph.start();
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.clear();
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            // The split limit of 2 keeps any further '=' inside the value, and a key with no '='
            // maps to an empty string.
            received.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        received.put("path", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        // With the known token the id is the message plus "-1", so a post of "Cheers" gets
        // "Cheers-1", and GET /me, which sends no message, gets "user-1". Any other token gets
        // status 400 and an error object, which Util.parseJson turns into a FacebookError.
        boolean known = "abc".equals(received.get("access_token"));
        byte[] body = (known ? "{\"id\":\"" + received.getOrDefault("message", "user") + "-1\"}"
                : "{\"error\":{\"message\":\"bad token\"}}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(known ? 200 : 400, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stop() {
        // Cleared so that later tests fall back to the default graph URL instead of this stopped
        // server.
        System.clearProperty("facebook.graph.url");
        graph.stop(0);
    }

    private void login(int resultCode, Intent result) {
        main.FBLogin("app-1");
        // Drains the main looper first, so any work FBLogin posts there has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult authorization = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, authorization.requestCode);
        assertEquals("app-1", authorization.intent.getStringExtra("client_id"));
        // Hands the chosen result back to main as the answer to request 100. The tests use two
        // cases: a cancel with no intent, and an OK carrying an access_token.
        shadowOf(main).receiveResult(authorization.intent, resultCode, result);
    }

    @Test
    public void loginReachesTheNativeSideAndLogoutEndsTheSession() {
        assertEquals("", main.FBGetAccessToken());
        assertFalse(main.FB_isSessionValid());

        login(Activity.RESULT_CANCELED, null);
        assertFalse(main.FB_isSessionValid());
        login(Activity.RESULT_OK, new Intent().putExtra("access_token", "abc"));
        assertTrue(main.FB_isSessionValid());
        assertEquals("abc", main.FBGetAccessToken());
        // Each login reports to the native side exactly once, and the cancel reports false.
        assertEquals(Arrays.asList("FBLoginCallback(false)", "FBLoginCallback(true)"), ShadowMainActivity.calls);

        main.FBLogout();
        assertFalse(main.FB_isSessionValid());
    }

    @Test
    public void userIdComesFromTheGraphAndIsEmptyWithoutAValidLogin() {
        assertEquals("", main.FBGetUID());
        login(Activity.RESULT_OK, new Intent().putExtra("access_token", "abc"));
        assertEquals("user-1", main.FBGetUID());
        assertEquals("GET /me", received.get("path"));

        main.FBLogout();
        assertEquals("", main.FBGetUID());
    }

    @Test
    public void postSendsItsFieldsAndItsOutcomeReachesTheNativeSide() throws InterruptedException {
        login(Activity.RESULT_OK, new Intent().putExtra("access_token", "abc"));
        main.FBPost("Cheers", "http://link", "Name", "Caption", "http://picture", "Description");
        // The post's outcome arrives on another thread, so the test waits for two calls to exist
        // before it reads received.
        ShadowMainActivity.awaitCalls(2);
        assertEquals("POST /me/feed", received.get("path"));
        assertEquals(Arrays.asList("abc", "Cheers", "http://link", "Name", "Caption", "http://picture", "Description"),
                Arrays.asList(received.get("access_token"), received.get("message"), received.get("link"),
                        received.get("name"), received.get("caption"), received.get("picture"), received.get("description")));

        main.FBLogout();
        // After logout a post reports false. With the server stopped, the next post fails and also
        // reports false, so the third and fourth callbacks are both false.
        main.FBPost("Again", "", "", "", "", "");
        ShadowMainActivity.awaitCalls(3);
        graph.stop(0);
        main.FBPost("Offline", "", "", "", "", "");
        ShadowMainActivity.awaitCalls(4);
        assertEquals(Arrays.asList("FBLoginCallback(true)", "FBPostCallback(true)", "FBPostCallback(false)", "FBPostCallback(false)"),
                ShadowMainActivity.calls);
    }
}
