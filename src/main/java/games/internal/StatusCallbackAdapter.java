/*
 * Adapts a b_2.e_2 callback to the e_2 holder interface. b, which receives a result, and a, which
 * receives a Status, both end in the same call to the wrapped callback's a. The wrapped side
 * therefore learns only that something arrived, not what it was.
 */
package games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.e_2;

/**
 * Result holder which notifies the wrapped callback when a result or a failure arrives.
 */
final class StatusCallbackAdapter implements e_2 {
    final com.google.android.gms.common.internal.b_2.e_2 wrappedCallback;

    StatusCallbackAdapter(com.google.android.gms.common.internal.b_2.e_2 statusCallback) {
        this.wrappedCallback = statusCallback;
    }

    @Override
    public final void b(Object result) {
        // A result that is not a Status throws ClassCastException here. The status from
        // ZeroResultForwarder, for example, passes this cast.
        Status r = (Status) result;
        wrappedCallback.a();
    }

    @Override
    public final void a(Status s) {
        wrappedCallback.a();
    }
}
