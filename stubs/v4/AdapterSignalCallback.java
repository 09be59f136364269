/* Stand-in for the Unity Ads SCAR adapter (not available here): stores a retrieved signal in the holder and the
 * collector, and hands failures to the error callback. */
package v4;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.a_2;

public class AdapterSignalCallback<T> implements SignalResultListener {
    private final a_2 collector;
    private final SignalHolder<T> holder;
    private final ErrorCallback error;

    public AdapterSignalCallback(a_2 collector, SignalHolder<T> holder, ErrorCallback error) {
        this.collector = collector;
        this.holder = holder;
        this.error = error;
    }

    @Override
    public void onFailure(String message) {
        if (error != null) error.onError(message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(String placementId, String query, QueryInfo info) {
        if (holder != null) holder.put(placementId, (T) info);
        if (collector != null) collector.signals.put(placementId, query);
    }
}
