/*
 * Adapts the Google Mobile Ads query-info callback to a SignalResultListener. On failure it passes
 * the error string through; on success it passes the stored placement id, the generated query
 * string and the QueryInfo itself.
 */
package ads.signal;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import v4.SignalResultListener;

public class SignalCallback extends QueryInfoGenerationCallback {
    private SignalResultListener listener;
    private String placementId;

    public SignalCallback(String placementId, SignalResultListener listener) {
        this.listener = listener;
        this.placementId = placementId;
    }

    @Override
    public void onFailure(String errorMessage) {
        this.listener.onFailure(errorMessage);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        this.listener.onResult(placementId, queryInfo.getQuery(), queryInfo);
    }
}
