/*
 * Checks AppCookieJar through the two calls OkHttp makes on it: saveFromResponse with cookies
 * parsed against one https URL, and loadForRequest for the URL a request goes to. The helpers turn
 * header strings into saved cookies and loaded cookies into sorted name=value strings, so
 * assertions ignore order. Some tests read the SharedPreferences file directly, expecting the jar
 * to keep its cookies there as JSON strings.
 */
package com.lordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCookieJarTest {
    private static final HttpUrl URL = HttpUrl.get("https://example.com/");
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppCookieJar jar = new AppCookieJar(context);

    // Saves as OkHttp does after a response from URL that carried these Set-Cookie headers.
    private List<Cookie> save(String... setCookies) {
        final List<Cookie> cookies = new ArrayList<>();
        for (String header : setCookies) {
            // Parsing against URL fills in a host-only domain and the default path / when the
            // header gives neither.
            cookies.add(Cookie.parse(URL, header));
        }
        jar.saveFromResponse(URL, cookies);
        return cookies;
    }

    // The cookies that a request to url would carry.
    private Set<String> sent(String url) {
        final Set<String> result = new TreeSet<>();
        for (Cookie cookie : jar.loadForRequest(HttpUrl.get(url))) {
            result.add(cookie.name() + "=" + cookie.value());
        }
        return result;
    }

    private SharedPreferences preferences() {
        // The jar is expected to store under this file name, and reading it directly shows what
        // was kept rather than what loadForRequest lets through.
        return context.getSharedPreferences("app_http_cookies", Context.MODE_PRIVATE);
    }

    @Test
    public void sendsCookiesOnlyWhereTheyMatch() {
        save("host=1", "dom=2; Domain=example.com", "deep=3; Path=/app", "sec=4; Secure");
        assertEquals(Set.of("host=1", "dom=2", "deep=3", "sec=4"), sent("https://example.com/app/x"));
        // A subdomain over http gets only dom: host, deep and sec are host-only, and sec also
        // needs https.
        assertEquals(Set.of("dom=2"), sent("http://sub.example.com/app/x"));
        // At path / over http, deep fails its /app path and sec fails Secure.
        assertEquals(Set.of("host=1", "dom=2"), sent("http://example.com/"));

        // Same name, domain and path: the new value replaces the stored one.
        save("host=5");
        assertEquals(Set.of("host=5", "dom=2"), sent("http://example.com/"));
    }

    @Test
    public void cookiesKeepTheirFlagsAcrossARestart() {
        final List<Cookie> cookies = save("sid=1; Secure; HttpOnly; Max-Age=3600", "session=2",
            "dom=3; Domain=example.com");
        // A second jar on the same context has only the stored data, so every field, including
        // expiry and flags, must come back unchanged.
        assertEquals(describe(cookies), describe(new AppCookieJar(context).loadForRequest(URL)));
    }

    private static Set<String> describe(List<Cookie> cookies) {
        final Set<String> result = new TreeSet<>();
        for (Cookie c : cookies) {
            result.add(List.of(c.name(), c.value(), c.domain(), c.path(), c.expiresAt(), c.secure(),
                c.httpOnly(), c.hostOnly()).toString());
        }
        return result;
    }

    @Test
    public void aCookieSentAlreadyExpiredDeletesTheStoredOne() {
        save("sid=1");
        // Max-Age=0 parses to an expiry already past, so saving it must remove sid, leaving the
        // file empty.
        save("sid=gone; Max-Age=0");
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void loadingPrunesExpiredAndBrokenEntriesButKeepsOtherValues() {
        preferences().edit()
            .putString("old", "{\"name\":\"old\",\"value\":\"1\",\"domain\":\"example.com\",\"expiresAt\":1}")
            .putString("broken", "not json")
            .putInt("count", 7)
            .commit();
        assertEquals(Set.of(), sent(URL.toString()));
        // Both bad entries are gone after a load, while the int entry, not a cookie string, stays.
        assertEquals(Set.of("count"), preferences().getAll().keySet());
    }

    @Test
    public void clearRemovesEveryCookie() {
        save("a=1", "b=2");
        jar.clear();
        assertEquals(Set.of(), sent(URL.toString()));
    }
}
