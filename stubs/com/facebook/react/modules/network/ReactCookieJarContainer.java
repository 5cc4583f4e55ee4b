// Stand-in for React Native's ReactCookieJarContainer (com.facebook.react.modules.network, 0.29 API): the
// cookie jar of the networking module's client. It keeps cookies in memory: a cookie replaces the one
// with the same name, domain and path, an expired one removes it, and a request gets the unexpired
// cookies that match its URL.
package com.facebook.react.modules.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies itself. React Native's container forwards to a jar set through setCookieJar
 * and stores nothing without one.
 */
public class ReactCookieJarContainer implements CookieJar {
    private final List<Cookie> mCookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            Iterator<Cookie> stored = mCookies.iterator();
            while (stored.hasNext()) {
                Cookie old = stored.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    stored.remove();
                }
            }
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                mCookies.add(cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<Cookie> stored = mCookies.iterator();
        while (stored.hasNext()) {
            Cookie cookie = stored.next();
            if (cookie.expiresAt() <= now) {
                stored.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }
}
