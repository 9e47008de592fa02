/*
 * Keeps OkHttp cookies as JSON strings in a private SharedPreferences file, one entry per name,
 * domain and path, so they persist across app restarts. saveFromResponse writes or deletes
 * entries. loadForRequest decodes every stored entry, returns the ones that match the request URL
 * and removes entries that are expired or cannot be decoded. All reads and writes share one lock.
 * The container hooks for swapping jars do nothing.
 */
package com.lordetro;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.modules.network.CookieJarContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists HTTP cookies in SharedPreferences so they survive app restarts.
 */
public final class AppCookieJar implements CookieJarContainer {
    private static final String PREFS_NAME = "app_http_cookies";

    private final SharedPreferences preferences;
    private final Object lock = new Object();

    public AppCookieJar(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setCookieJar(CookieJar cookieJar) {
        // No-op: this jar keeps its own persistence and ignores replacement jars
    }

    @Override
    public void removeCookieJar() {
        // No-op: cookies remain in SharedPreferences until clear() or expiry
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies) {
                // The key joins name, domain and path, for example "sid|a.test|/". A later cookie
                // with the same three parts overwrites the stored one.
                String key = keyFor(cookie);
                // A cookie whose expiry is at or before now is how a server deletes a cookie, so
                // its stored entry is removed instead of saved.
                if (cookie.expiresAt() <= now) {
                    editor.remove(key);
                } else {
                    editor.putString(key, encode(cookie));
                }
            }
            // All changes from this response go into one edit, and apply writes them
            // asynchronously.
            editor.apply();
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        synchronized (lock) {
            // Every stored cookie is decoded on each request, so the work grows with the number of
            // entries.
            Map<String, ?> all = preferences.getAll();
            if (all.isEmpty()) {
                return Collections.emptyList();
            }
            List<Cookie> result = new ArrayList<>();
            SharedPreferences.Editor prune = null;
            long now = System.currentTimeMillis();

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object value = entry.getValue();
                // Entries that are not strings are skipped and left in storage.
                if (!(value instanceof String)) {
                    continue;
                }
                Cookie cookie = decode((String) value);
                // Undecodable and expired entries are deleted. The editor is created only when the
                // first one is found, so a request with nothing to prune causes no write.
                if (cookie == null || cookie.expiresAt() <= now) {
                    if (prune == null) {
                        prune = preferences.edit();
                    }
                    prune.remove(entry.getKey());
                    continue;
                }
                // matches compares the cookie's domain, path and secure flag with the URL.
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }

            if (prune != null) {
                prune.apply();
            }
            return result;
        }
    }

    public void clear() {
        synchronized (lock) {
            // Removes every entry in this preferences file, which means every stored cookie.
            preferences.edit().clear().apply();
        }
    }

    private static String keyFor(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    private static String encode(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.name());
            json.put("value", cookie.value());
            json.put("expiresAt", cookie.expiresAt());
            json.put("domain", cookie.domain());
            json.put("path", cookie.path());
            json.put("secure", cookie.secure());
            json.put("httpOnly", cookie.httpOnly());
            json.put("hostOnly", cookie.hostOnly());
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private static Cookie decode(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            String name = json.getString("name");
            String value = json.getString("value");
            String domain = json.getString("domain");
            // A missing path falls back to "/". A missing name, value, domain or expiresAt makes
            // the getter throw, and the catch below turns that into null, so loadForRequest prunes
            // the entry.
            String path = json.optString("path", "/");
            long expiresAt = json.getLong("expiresAt");

            Cookie.Builder builder = new Cookie.Builder()
                .name(name)
                .value(value)
                .expiresAt(expiresAt)
                .path(path);

            // Host-only cookies are rebuilt with hostOnlyDomain so they match only the exact host,
            // not its subdomains.
            if (json.optBoolean("hostOnly", false)) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }

            if (json.optBoolean("secure", false)) {
                builder.secure();
            }
            if (json.optBoolean("httpOnly", false)) {
                builder.httpOnly();
            }

            return builder.build();
        } catch (Exception ignored) {
            return null;
        }
    }
}
