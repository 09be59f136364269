/*
 * Adapts a SignOutCallbacks callback to the ResultHolder interface. setResult, which receives a result,
 * and setFailedResult, which receives a Status, both end in the same call to the wrapped callback's
 * onSignOutComplete. The wrapped side
 * therefore learns only that something arrived, not what it was.
 */
package games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * Result holder which notifies the wrapped callback when a result or a failure arrives.
 */
final class StatusCallbackAdapter implements ResultHolder<Object> {
    final BaseGmsClient.SignOutCallbacks wrappedCallback;

    StatusCallbackAdapter(BaseGmsClient.SignOutCallbacks statusCallback) {
        this.wrappedCallback = statusCallback;
    }

    @Override
    public final void setResult(Object result) {
        // A result that is not a Status throws ClassCastException here. The status from
        // ZeroResultForwarder, for example, passes this cast.
        Status r = (Status) result;
        wrappedCallback.onSignOutComplete();
    }

    @Override
    public final void setFailedResult(Status s) {
        wrappedCallback.onSignOutComplete();
    }
}
