/*
 * Keeps HTTP cookies across app restarts. The constructor reads each stored cookie_ entry back
 * into an in-memory BasicCookieStore. Each method that changes that store then rewrites the whole
 * preferences file from it, using Java serialization in Base64. Public methods are synchronized,
 * which also covers the private save they call.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galnono.common.IHUtils;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A cookie store kept in SharedPreferences (one preferences file per prefix), so sessions with a
 * box survive a restart of the app. Cookies are held in a BasicCookieStore and written out
 * (serialized, Base64) after each change.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "IH_PersistentCookieStore";
    private static final String PREFS_NAME = "IHCookies_";
    private static final String KEY_COOKIE = "cookie_";

    private final BasicCookieStore store = new BasicCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context, String prefix) {
        // A null prefix gives the bare file name, and each prefix gets a file of its own, so
        // stores for different prefixes see different cookies.
        prefs = context.getSharedPreferences(PREFS_NAME + (prefix == null ? "" : prefix), Context.MODE_PRIVATE);
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(KEY_COOKIE)) continue;
            Cookie c = decode(prefs.getString(key, null));
            if (c != null) store.addCookie(c);
        }
        // This call goes to the inner store directly, so expired cookies leave memory but stay in
        // the file until the next save rewrites it.
        store.clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        store.addCookie(cookie);
        save();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = store.clearExpired(date);
        if (removed) save();
        return removed;
    }

    @Override
    public synchronized void clear() {
        store.clear();
        save();
    }

    private void save() {
        // The editor's clear is applied before its puts on commit, so the file ends up holding
        // just the current cookies. Keys restart from cookie_0, and i advances only when encoding
        // succeeds: with three cookies whose second cannot be encoded, the keys are cookie_0 and
        // cookie_1.
        SharedPreferences.Editor ed = prefs.edit().clear();
        int i = 0;
        for (Cookie c : store.getCookies()) {
            String enc = encode(c);
            if (enc != null) ed.putString(KEY_COOKIE + (i++), enc);
        }
        ed.apply();
    }

    private static String encode(Cookie c) {
        if (!(c instanceof Serializable)) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(c);
            oos.close();
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not store cookie " + c.getName(), e);
            return null;
        }
    }

    private static Cookie decode(String s) {
        if (s == null) return null;
        try {
            // Any failure here, such as bad Base64 or a stored object that no longer reads back,
            // is logged and gives null, which the constructor skips.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
            return (Cookie) ois.readObject();
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not read a stored cookie", e);
            return null;
        }
    }
}
