/*
 * Declares the binder callbacks through which the games service delivers results, with one method
 * for each result shape. The shapes are: a single DataHolder, a pair of holders, a status code
 * with a string, boolean, Bundle or VideoCapabilities, snapshot contents, a bare status, or a
 * completion signal. Every method can throw RemoteException because it is called across a binder.
 * GamesServiceProxy methods write an instance into their request parcels, and NoOpGamesCallbacks
 * with its ResultForwarder subclasses implement it.
 */
package games.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.games.video.VideoCapabilities;

/**
 * Binder interface for callbacks from the games service.
 */
public interface GamesCallbacks extends IInterface {
    void onPlayersLoaded(DataHolder dataHolder) throws RemoteException;

    void onGamesLoaded(DataHolder dataHolder) throws RemoteException;

    void onSnapshotContentsLoaded(DataHolder dataHolder, Contents contents) throws RemoteException;

    /**
     * Delivers two holders in one call rather than two separate callbacks.
     */
    void onDataPairLoaded(DataHolder dataHolder1, DataHolder dataHolder2) throws RemoteException;

    void onAchievementsLoaded(DataHolder dataHolder) throws RemoteException;

    void onRoomIdResult(int statusCode, String roomId)
            throws RemoteException;

    void onBundleResult(int status, Bundle bundle) throws RemoteException;

    /**
     * Carries the conflict id together with the original, resolved and conflicting Contents in a
     * single call.
     */
    void onSnapshotOpened(
            DataHolder dataHolder,
            String conflictId,
            Contents original,
            Contents resolved,
            Contents conflict)
            throws RemoteException;

    void onInvitationsLoaded(DataHolder dataHolder) throws RemoteException;

    void onLeaderboardLoaded(DataHolder dataHolder) throws RemoteException;

    void onBooleanResult(int statusCode, boolean value) throws RemoteException;

    void onStatusResult(int status) throws RemoteException;

    void onEventsLoaded(DataHolder dataHolder) throws RemoteException;

    void onQuestsLoaded(DataHolder dataHolder) throws RemoteException;

    void onProfileLoaded(DataHolder dataHolder) throws RemoteException;

    void onGameLoaded(DataHolder dataHolder) throws RemoteException;

    void onIdResult(int statusCode, String id) throws RemoteException;

    void onRequestsLoaded(DataHolder dataHolder) throws RemoteException;

    void onVideoCapabilitiesResult(int status, VideoCapabilities capabilities) throws RemoteException;

    void onMatchesLoaded(DataHolder dataHolder) throws RemoteException;

    /**
     * The only information this carries is that the call happened.
     */
    void onComplete() throws RemoteException;
}
