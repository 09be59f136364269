/*
 * Passes web message listener registration and removal for a WebView straight to
 * androidx.webkit's WebViewCompat, adding no state or checks of its own.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import androidx.webkit.WebViewCompat;

public class WebMessageListenerHelper {
    public void removeWebMessageListener(WebView webView, String name) {
        WebViewCompat.removeWebMessageListener(webView, name);
    }

    public void addWebMessageListener(WebView webView, String name, Set<String> allowedOrigins, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, name, allowedOrigins, listener);
    }
}
