/* Stand-in for Google Mobile Ads (not available here): told the outcome of QueryInfo.generate. */
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
    public abstract void onFailure(String error);

    public abstract void onSuccess(QueryInfo info);
}
