/*
 * Plays the networking module's part: builds a client from OkHttpClientProvider, swaps the
 * container's inner jar, then sends a GET to each comma-separated URL in the urls system property
 * and prints what went out and came back. The instance ends with removeCookieJar, so each run
 * leaves the shared container as it found it.
 */
package com.lordetro;

import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// React Native networking's part, with the app that Robolectric started; the README runs it.
@RunWith(RobolectricTestRunner.class)
public class NetworkingExample {
    @Test
    public void run() throws Exception {
        final OkHttpClient client = OkHttpClientProvider.createClient(RuntimeEnvironment.getApplication());
        // The cast holds only if the jar the provider's factory installs is a CookieJarContainer.
        final CookieJarContainer container = (CookieJarContainer) client.cookieJar();
        // As NetworkingModule.initialize() does; AppCookieJar keeps its own store instead.
        container.setCookieJar(CookieJar.NO_COOKIES);
        for (String url : System.getProperty("urls").split(",")) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // networkResponse().request() shows the headers actually sent, since OkHttp adds
                // the Cookie header after the request was built.
                System.out.println("GET " + url + " -> " + response.code()
                    + "\n  sent Cookie: " + response.networkResponse().request().header("Cookie")
                    + "\n  got Set-Cookie: " + response.headers("Set-Cookie"));
            }
        }
        // As NetworkingModule.invalidate() does.
        container.removeCookieJar();
    }
}
