/*
 * Keeps HTTP cookies in a java.net in-memory cookie store and mirrors every add and remove into a
 * private SharedPreferences file, so the cookies outlive the process. The constructor loads that
 * file back into memory and deletes entries that fail to decode or have expired. After that, reads
 * come only from memory, while writes touch both memory and the file. Each entry's key is the
 * URI's scheme and authority plus the cookie name, and its value is the cookie serialized through
 * SerializableHttpCookie and then Base64.
 */
package com.quasalor.techtronic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * CookieStore kept in the app's SharedPreferences, so the cloud session survives a restart.
 * Each cookie is written through as a SerializableHttpCookie under "uri|name", so the activities
 * and the geofence service can each hold an instance and still see the same session.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "cookiePreferences";

    private final SharedPreferences prefs;
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            HttpCookie cookie = decode((String) entry.getValue());
            if (cookie == null || cookie.hasExpired()) {
                prefs.edit().remove(entry.getKey()).apply();
            } else {
                store.add(URI.create(entry.getKey().substring(0, entry.getKey().lastIndexOf('|'))), cookie);
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        prefs.edit().putString(key(uri, cookie), encode(cookie)).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * The key leaves out paths, so cookies of one name under one scheme and authority share a
     * single entry, and the last add wins.
     */
    private static String key(URI uri, HttpCookie cookie) {
        return uri.getScheme() + "://" + uri.getAuthority() + "|" + cookie.getName();
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // HttpCookie does not implement Serializable, hence the wrapper; NO_WRAP keeps the
            // stored text free of line breaks.
            new ObjectOutputStream(bytes).writeObject(new SerializableHttpCookie(cookie));
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpCookie decode(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            return ((SerializableHttpCookie) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject()).getCookie();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
