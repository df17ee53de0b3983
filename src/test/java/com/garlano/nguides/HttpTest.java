/*
 * Robolectric tests of Main's HTTP bridge against a local server whose answer echoes each request
 * back as "METHOD URI BODY" and records it in requested. Requests to /hold get no answer until
 * release is counted down, which lets a test catch requests in flight and abort them. stop
 * releases them before it stops the server. Each finished request appears as an "http_callback()"
 * entry in ShadowMainActivity.calls, after which http_get_error, http_get_result and
 * http_get_result_size describe the outcome.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlano.drinkappeal.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Counted down once for each request that reaches /hold, so the abort test can wait until both
     * of its held requests are in flight.
     */
    private final CountDownLatch held = new CountDownLatch(2);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Synchronized because handlers run on the pool's threads. It is a set because requests sent
     * back to back may arrive in any order.
     */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;
    private String url;
    private Main main;

    /** Answers and records "METHOD URI BODY"; under /hold only once released. */
    @Before
    public void start() throws IOException {
        ShadowMainActivity.calls.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a pool the server handles exchanges one at a time, so a held request would block
        // the next one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> answer(exchange));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // An empty body still leaves the trailing space, as in "GET /first ".
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requested.add(request);
        if (exchange.getRequestURI().getPath().equals("/hold")) {
            held.countDown();
            try {
                // Waits at most 10 s, so a handler that is never released still ends.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    /** Waits for the native side to get its count of http_callback. */
    private static void awaitCallbacks(int count) throws InterruptedException {
        ShadowMainActivity.awaitCalls(count);
        assertEquals("http_callback()", ShadowMainActivity.calls.get(count - 1));
    }

    private void assertResult(String expected) {
        assertFalse(main.http_get_error());
        assertEquals(expected, new String(main.http_get_result(), StandardCharsets.UTF_8));
        // The expected length counts chars while the result size counts bytes. These match only
        // because every expected string is ASCII; non-ASCII values arrive percent-encoded.
        assertEquals(expected.length(), main.http_get_result_size());
    }

    @Test
    public void getRunsOnItsOwnThreadAndHandsTheBodyBack() throws Exception {
        main.http_get(url + "/page?x=1");
        awaitCallbacks(1);
        assertResult("GET /page?x=1 ");

        main.http_get(url + "/first");
        main.http_get(url + "/second");
        awaitCallbacks(3);
        assertEquals(new HashSet<String>(Arrays.asList("GET /page?x=1 ", "GET /first ", "GET /second ")), requested);
    }

    @Test
    public void postSendsTheParametersSetSinceTheLastReset() throws Exception {
        // Passing true starts a new parameter set, so "stale" is dropped when "name" is set; false
        // appends to the current set.
        main.http_post_set_param("stale", "dropped", true);
        main.http_post_set_param("name", "Ana Rita", true);
        main.http_post_set_param("age", "7", false);
        main.http_post_set_param("city", "Zürich €", false);
        main.http_post(url + "/form");
        awaitCallbacks(1);
        // Form encoding turns the space into '+', ü into %C3%BC and € into %E2%82%AC, and keeps
        // the order in which the parameters were set.
        assertResult("POST /form name=Ana+Rita&age=7&city=Z%C3%BCrich+%E2%82%AC");

        // A post with no new parameters resends the previous set, while the true below replaces
        // that set with name alone.
        main.http_post(url + "/again");
        main.http_post_set_param("name", "Rui", true);
        main.http_post(url + "/last");
        awaitCallbacks(3);
        assertEquals(new HashSet<String>(Arrays.asList("POST /form name=Ana+Rita&age=7&city=Z%C3%BCrich+%E2%82%AC",
                "POST /again name=Ana+Rita&age=7&city=Z%C3%BCrich+%E2%82%AC", "POST /last name=Rui")), requested);
    }

    @Test
    public void failedAndAbortedRequestsReportAnError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that most likely has no
        // listener, so the GET fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        main.http_get("http://127.0.0.1:" + closedPort + "/");
        awaitCallbacks(1);
        assertTrue(main.http_get_error());

        main.http_get(url + "/hold");
        main.http_post_set_param("k", "v", true);
        main.http_post(url + "/hold");
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // With both /hold requests in flight, the abort yields one error callback. Once released,
        // the other request finishes, and the expected body "GET /hold " shows that the GET was
        // the one that completed.
        main.http_abort_connection(true);
        awaitCallbacks(2);
        assertTrue(main.http_get_error());

        release.countDown();
        awaitCallbacks(3);
        assertResult("GET /hold ");
    }
}
