/*
 * Runs NetworkingExample twice against one MockWebServer, which answers the first request with
 * Set-Cookie sid=42, then checks the Cookie header of the three recorded requests in order. The
 * second run builds a new client, so the last assertion holds only if the jar installed by the
 * application is shared between clients.
 */
package com.lordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void reactNativeClientsSendBackTheCookieTheServerSet() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=42"));
            server.enqueue(new MockResponse());
            server.enqueue(new MockResponse());
            // One client for two requests, then a new one, as after a restart of the networking module.
            System.setProperty("urls", server.url("/") + "," + server.url("/"));
            new NetworkingExample().run();
            System.setProperty("urls", server.url("/").toString());
            new NetworkingExample().run();

            assertNull(server.takeRequest().getHeader("Cookie"));
            assertEquals("sid=42", server.takeRequest().getHeader("Cookie"));
            // Third request, from the new client: the cookie survived the client change.
            assertEquals("sid=42", server.takeRequest().getHeader("Cookie"));
        }
    }
}
