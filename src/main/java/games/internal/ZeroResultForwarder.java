/*
 * Reports completion of a request as a bare Status with code 0 when onComplete fires.
 */
package games.internal;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

import status.StatusConverter;

/**
 * A {@link ResultForwarder} for {@link #onComplete()}.
 */
final class ZeroResultForwarder extends ResultForwarder {
    @Override
    public final void onComplete() {
        // Forward the status for code 0.
        dispatchResult(StatusConverter.fromCode(0));
    }

    /**
     * ResultForwarder rejects a null holder, so construction fails early rather than at dispatch.
     */
    ZeroResultForwarder(ResultHolder<Object> resultHolder) {
        super(resultHolder);
    }
}
