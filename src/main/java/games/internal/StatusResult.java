/*
 * Turns an integer status code and an id string from a callback into a Result.
 */
package games.internal;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import status.StatusConverter;

/**
 * A StatusResult for the callback result of type int and string.
 */
final class StatusResult implements Result {
    private final Status status;
    private final String id;

    StatusResult(int statusCode, String id) {
        // The code is converted only once, here. getStatus then returns this same Status object on
        // every call.
        this.status = StatusConverter.fromCode(statusCode);
        this.id = id;
    }

    @Override
    public final Status getStatus() {
        return status;
    }
}
