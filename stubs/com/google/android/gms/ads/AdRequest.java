/* Stand-in for Google Mobile Ads (not available here): an ad request keeping what its builder was given. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    /**
     * These are public fields here, whereas Google Mobile Ads keeps them private and exposes
     * getters such as getNetworkExtrasBundle.
     */
    public final String requestAgent;
    public final String adString;
    public final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder b) {
        requestAgent = b.requestAgent;
        adString = b.adString;
        networkExtras = new LinkedHashMap<>(b.networkExtras);
    }

    public static class Builder {
        String requestAgent;
        String adString;
        final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder setRequestAgent(String agent) {
            requestAgent = agent;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public Builder setAdString(String s) {
            adString = s;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
