/*
 * BaseBinding that keeps the GamesServiceClient it was created for in owner. The constructor sets
 * it once and it is never reassigned.
 */
package games.internal;

import binder.BaseBinding;

final class ClientBinding extends BaseBinding {
    ClientBinding(GamesServiceClient client) {
        owner = client;
    }

    // The client this instance belongs to.
    final GamesServiceClient owner;
}
