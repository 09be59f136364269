/*
 * Forwards a loaded leaderboard to the result holder as a DataBufferResult. All other callbacks
 * remain no-ops.
 */
package games.internal;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.data.DataHolder;

/**
 * A {@link ResultForwarder} for {@link GamesCallbacks#onLeaderboardLoaded(DataHolder)}.
 */
final class LeaderboardForwarder extends ResultForwarder {
    LeaderboardForwarder(ResultHolder<Object> resultHolder) {
        super(resultHolder);
    }

    @Override
    public final void onLeaderboardLoaded(DataHolder dataHolder) {
        // Building the DataBufferResult closes the holder before the result is dispatched.
        dispatchResult(new DataBufferResult(dataHolder));
    }
}
