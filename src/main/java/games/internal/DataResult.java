/*
 * Pairs a DataHolder with a Status derived from it and hands both to the DataHolderResult base.
 */
package games.internal;

import com.google.android.gms.common.api.internal.DataHolderResult;
import com.google.android.gms.common.data.DataHolder;

import status.StatusConverter;

/**
 * Base class for data results, which provides a {@link DataHolder} as well as the {@link Status}
 * for the result.
 */
class DataResult extends DataHolderResult {
    DataResult(DataHolder dataHolder) {
        // The status code comes from the holder's getStatusCode() and goes through StatusConverter before the
        // superclass runs, so a null holder fails here.
        super(dataHolder, StatusConverter.fromCode(dataHolder.getStatusCode()));
    }
}
