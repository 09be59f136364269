/*
 * Passes web message listener registration and removal for a WebView straight to
 * WebMessageListeners, adding no state or checks of its own.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import java.util.Set;

import webview.WebMessageListeners;

public class i_2 {
    public void a(WebView webView, String name) {
        WebMessageListeners.removeListener(webView, name);
    }

    public void a(WebView webView, String name, Set<String> allowedOrigins, WebMessageListeners.Listener listener) {
        WebMessageListeners.addListener(webView, name, allowedOrigins, listener);
    }
}
