/*
 * Answers every client-info request with the zzfr passed to its constructor. The same reference is
 * returned on each call, without copying it here.
 */
package games.internal;

import com.google.android.gms.internal.games.zzfr;

/**
 * Provides a fixed client info.
 */
final class FixedGamesInfo extends GamesInfoAdapter {
    FixedGamesInfo(zzfr clientInfo) {
        super();
        this.clientInfo = clientInfo;
    }

    @Override
    public final zzfr getClientInfo() {
        return clientInfo;
    }

    final zzfr clientInfo;
}
