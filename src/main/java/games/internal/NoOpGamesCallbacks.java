/*
 * Gives every callback of the games service an empty body, so a subclass overrides only the
 * callbacks it expects and the rest are dropped. Any argument passed to a callback that is not
 * overridden is ignored, and any DataHolder it carries is neither read nor closed here.
 * ResultForwarder and its subclasses build on this by overriding one callback each.
 */
package games.internal;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.games.video.VideoCapabilities;

/**
 * Implements no-ops for all GamesCallbacks methods.
 */
public class NoOpGamesCallbacks extends GamesCallbacksStub {
    @Override
    public void onPlayersLoaded(DataHolder dataHolder) {}
    @Override
    public void onGamesLoaded(DataHolder dataHolder) {}
    @Override
    public void onSnapshotContentsLoaded(DataHolder dataHolder, Contents contents) {}
    @Override
    public void onDataPairLoaded(DataHolder dataHolder, DataHolder dataHolder2) {}
    @Override
    public void onAchievementsLoaded(DataHolder dataHolder) {}
    @Override
    public void onRoomIdResult(int statusCode, String roomId) {}
    @Override
    public void onBundleResult(int statusCode, Bundle bundle) {}
    /**
     * Snapshot results come with a conflict id and three Contents objects. A subclass that needs
     * them must override this method, because this body discards all five.
     */
    @Override
    public void onSnapshotOpened(
            DataHolder dataHolder,
            String conflictId,
            Contents original,
            Contents resolved,
            Contents conflict) {}
    @Override
    public void onInvitationsLoaded(DataHolder dataHolder) {}
    @Override
    public void onLeaderboardLoaded(DataHolder dataHolder) {}
    @Override
    public void onBooleanResult(int statusCode, boolean value) {}
    @Override
    public void onStatusResult(int statusCode) {}
    @Override
    public void onEventsLoaded(DataHolder dataHolder) {}
    @Override
    public void onQuestsLoaded(DataHolder dataHolder) {}
    @Override
    public void onProfileLoaded(DataHolder dataHolder) {}
    @Override
    public void onGameLoaded(DataHolder dataHolder) {}
    @Override
    public void onIdResult(int statusCode, String id) {}
    @Override
    public void onRequestsLoaded(DataHolder dataHolder) {}
    @Override
    public void onVideoCapabilitiesResult(int status, VideoCapabilities capabilities) {}
    @Override
    public void onMatchesLoaded(DataHolder dataHolder) {}
    /**
     * onComplete has no arguments. ZeroResultForwarder overrides it to report a status with code
     * 0.
     */
    @Override
    public void onComplete() {}
}
