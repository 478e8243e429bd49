/*
 * add runs for each received cookie and get for each request; both work directly on the
 * preferences with no copy in memory. Reading also cleans up: entries that are expired or can't be
 * parsed are removed in one batch.
 */
package com.weltario.miaomubao.net.ok;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The cookies the server sets, kept in SharedPreferences so they outlive the app process. Each is
 * stored under host|name|path as its Set-Cookie text; expired ones are dropped when read.
 */
public class PersistentCookieStore {

    private static final String PREFS = "CookiePrefsFile";

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void add(HttpUrl url, Cookie cookie) {
        // A cookie with the same domain, name and path replaces the previous value, so a renewed
        // cookie overwrites the old one.
        String key = cookie.domain() + "|" + cookie.name() + "|" + cookie.path();
        // A past expiry is how a server deletes a cookie, so the stored copy is removed rather
        // than saved.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            prefs.edit().remove(key).apply();
        } else {
            // The origin url is stored in front because Cookie.parse needs it to rebuild the
            // cookie.
            prefs.edit().putString(key, url.toString() + "\n" + cookie.toString()).apply();
        }
    }

    public List<Cookie> get(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] saved = String.valueOf(entry.getValue()).split("\n", 2);
            HttpUrl origin = saved.length == 2 ? HttpUrl.parse(saved[0]) : null;
            Cookie cookie = origin == null ? null : Cookie.parse(origin, saved[1]);
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                cookies.add(cookie);
            }
        }
        editor.apply();
        return cookies;
    }
}
