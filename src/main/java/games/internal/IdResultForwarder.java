/*
 * Turns an onIdResult callback into a StatusResult built from the code and id, then dispatches it.
 */
package games.internal;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

/**
 * A ResultForwarder for {@link GamesCallbacks#onIdResult(int, String)}.
 */
final class IdResultForwarder extends ResultForwarder {
    /**
     * The holder must be non-null, because ResultForwarder checks it.
     */
    IdResultForwarder(ResultHolder<Object> resultHolder) {
        super(resultHolder);
    }

    @Override
    public final void onIdResult(int statusCode, String id) {
        dispatchResult(new StatusResult(statusCode, id));
    }
}
