/* Stand-in for the Unity Ads SCAR adapter (not available here): told the outcome of one signal retrieval. */
package v4;

import com.google.android.gms.ads.query.QueryInfo;

public interface SignalResultListener {
    void onFailure(String error);

    void onResult(String placementId, String query, QueryInfo info);
}
