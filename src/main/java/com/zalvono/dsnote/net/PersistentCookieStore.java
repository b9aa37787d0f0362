package com.zalvono.dsnote.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalvono.sylib.security.KeyStoreHelper;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that survives restarts: cookies live in memory and are also written to the
 * preferences "synoCookieStore", one entry per cookie under "scheme://host/|name" (the key form
 * CookieFixer migrates), the value encrypted by KeyStoreHelper when it can be.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = "PersistentCookieStore";
    private static final String PREF_NAME = "synoCookieStore";
    private static final String KEY_SEPARATOR = "|";

    private final CookieStore mStore = new CookieManager().getCookieStore();
    private final SharedPreferences mPrefs;
    private final KeyStoreHelper mKeyStoreHelper;
    private final Gson mGson = new Gson();

    public PersistentCookieStore(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mKeyStoreHelper = KeyStoreHelper.get(app);
        load();
    }

    private void load() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            int sep = key.indexOf(KEY_SEPARATOR);
            HttpCookie cookie = sep > 0 ? decode(String.valueOf(entry.getValue())) : null;
            if (cookie == null || cookie.hasExpired()) {
                editor.remove(key);
                continue;
            }
            try {
                mStore.add(new URI(key.substring(0, sep)), cookie);
            } catch (URISyntaxException e) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        mStore.add(uri, cookie);
        URI base = baseUri(uri);
        if (base == null) {
            return;
        }
        String key = base + KEY_SEPARATOR + cookie.getName();
        if (cookie.getMaxAge() == 0 || cookie.hasExpired()) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = mStore.remove(uri, cookie);
        URI base = baseUri(uri);
        if (base != null) {
            mPrefs.edit().remove(base + KEY_SEPARATOR + cookie.getName()).apply();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = mStore.removeAll();
        mPrefs.edit().clear().apply();
        return removed;
    }

    /**
     * "scheme://host/" of the URI, or null when it has no scheme or host.
     */
    private static URI baseUri(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        try {
            return new URI(uri.getScheme(), uri.getHost(), "/", null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private String encode(HttpCookie cookie) {
        SavedCookie saved = new SavedCookie();
        saved.name = cookie.getName();
        saved.value = cookie.getValue();
        saved.domain = cookie.getDomain();
        saved.path = cookie.getPath();
        saved.secure = cookie.getSecure();
        saved.httpOnly = cookie.isHttpOnly();
        saved.version = cookie.getVersion();
        saved.expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        String json = mGson.toJson(saved);
        String cipher = mKeyStoreHelper.encryptAndEncode(json);
        return cipher != null ? cipher : json;
    }

    private HttpCookie decode(String stored) {
        String json = mKeyStoreHelper.decryptAsString(stored, stored);
        try {
            SavedCookie saved = mGson.fromJson(json, SavedCookie.class);
            if (saved == null || saved.name == null) {
                return null;
            }
            HttpCookie cookie = new HttpCookie(saved.name, saved.value);
            cookie.setDomain(saved.domain);
            cookie.setPath(saved.path);
            cookie.setSecure(saved.secure);
            cookie.setHttpOnly(saved.httpOnly);
            cookie.setVersion(saved.version);
            if (saved.expiry >= 0) {
                long left = (saved.expiry - System.currentTimeMillis()) / 1000;
                if (left <= 0) {
                    return null;
                }
                cookie.setMaxAge(left);
            }
            return cookie;
        } catch (JsonParseException | IllegalArgumentException e) {
            Log.w(TAG, "drop unreadable cookie: " + e);
            return null;
        }
    }

    private static class SavedCookie {
        String name;
        String value;
        String domain;
        String path;
        boolean secure;
        boolean httpOnly;
        int version;
        long expiry;
    }
}
