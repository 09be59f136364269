/* Stand-in for the Unity Ads SCAR adapter (not available here): base of the signal retrievers; errors go to the
 * caller's error callback. */
package v4;

import android.content.Context;

import com.unity3d.scar.adapter.common.a_2;

public abstract class SignalRetriever {
    public abstract void retrieveSignal(Context context, String placementId, boolean interstitial, a_2 collector, ErrorCallback error);

    public abstract void retrieveSignalWithoutPlacement(Context context, boolean interstitial, a_2 collector, ErrorCallback error);

    protected void reportError(String message, a_2 collector, ErrorCallback error) {
        if (error != null) error.onError(message);
    }
}
