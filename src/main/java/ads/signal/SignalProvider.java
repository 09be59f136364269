/*
 * Builds query-info signals for a placement by generating them with an empty AdRequest and routing
 * the result through SignalCallback and AdapterSignalCallback to the caller's callbacks. Requests
 * without a placement produce no signal and are reported as errors.
 */
package ads.signal;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import v4.AdapterSignalCallback;
import v4.ErrorCallback;
import v4.SignalHolder;
import v4.SignalRetriever;

public class SignalProvider extends SignalRetriever {
    private SignalHolder<QueryInfo> callback;

    public SignalProvider(SignalHolder<QueryInfo> callback) {
        this.callback = callback;
    }

    @Override
    public void retrieveSignal(Context context, String placementId, boolean interstitial, com.unity3d.scar.adapter.common.a_2 signalCallbacks, ErrorCallback error) {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The boolean picks the ad format: true requests interstitial query info, false requests
        // rewarded. Success or failure reaches signalCallbacks, the shared holder or the error
        // callback through the wrapped listener.
        QueryInfo.generate(context, interstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED, adRequest,
                new SignalCallback(placementId, new AdapterSignalCallback<>(signalCallbacks, callback, error)));
    }

    @Override
    public void retrieveSignalWithoutPlacement(Context context, boolean interstitial, com.unity3d.scar.adapter.common.a_2 signalCallbacks, ErrorCallback error) {
        // No query info is generated here; the request is only reported as an error through
        // reportError.
        reportError("GMA v2000 - SCAR signal retrieval without a placementId not relevant", signalCallbacks, error);
    }
}
