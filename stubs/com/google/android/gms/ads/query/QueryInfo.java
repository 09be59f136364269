/* Stand-in for Google Mobile Ads (not available here): a signal query built locally from the ad format and
 * the request's agent, ad string and network extras, handed back at once. */
package com.google.android.gms.ads.query;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
    private final String query;

    QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    @SuppressWarnings("deprecation")
    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        Uri.Builder q = new Uri.Builder().appendQueryParameter("format", format.name().toLowerCase());
        if (request.requestAgent != null) q.appendQueryParameter("agent", request.requestAgent);
        if (request.adString != null) q.appendQueryParameter("ad_string", request.adString);
        for (Bundle extras : request.networkExtras.values()) {
            if (extras == null) continue;
            for (String key : extras.keySet()) q.appendQueryParameter(key, String.valueOf(extras.get(key)));
        }
        callback.onSuccess(new QueryInfo(q.build().getEncodedQuery()));
    }
}
