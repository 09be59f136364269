/*
 * Base for callbacks that answer a single request. A subclass overrides one callback, builds a
 * result object from its arguments and passes it to dispatchResult, which hands it to the holder's
 * b method. The holder is fixed at construction and cannot be null.
 */
package games.internal;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A {@link NoOpGamesCallbacks} which forwards results to the {@code resultHolder}. Subclasses
 * should override the relevant method(s) to process the result appropriately for
 * {@code resultHolder}.
 */
class ResultForwarder extends NoOpGamesCallbacks {
    private final ResultHolder<Object> resultHolder;

    ResultForwarder(ResultHolder<Object> resultHolder) {
        this.resultHolder = Preconditions.checkNotNull(resultHolder, "Holder must not be null");
    }

    /**
     * Final, so no subclass can send results anywhere other than the holder given to the
     * constructor.
     */
    final void dispatchResult(Object result) {
        resultHolder.setResult(result);
    }
}
