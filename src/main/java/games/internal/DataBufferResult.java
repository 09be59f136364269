/*
 * Copies a loaded DataHolder into a DataHolderBuffer after DataResult has read the holder's
 * status.
 */
package games.internal;

import com.google.android.gms.common.data.DataHolder;

import buffers.DataHolderBuffer;

/**
 * A DataBufferResult for the callback result of type {@link DataHolder}.
 */
final class DataBufferResult extends DataResult {
    private final DataHolderBuffer buffer;

    DataBufferResult(DataHolder dataHolder) {
        super(dataHolder);
        try {
            buffer = new DataHolderBuffer(dataHolder);
        } finally {
            // The finally block closes the holder even if the DataHolderBuffer constructor throws.
            // The holder is therefore always closed by the time this constructor exits.
            dataHolder.close();
        }
    }
}
