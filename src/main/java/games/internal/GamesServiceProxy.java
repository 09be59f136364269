/*
 * Proxy that packs each call into a Parcel from obtainData and sends it to the games service under
 * a fixed transaction code. Calls that only deliver arguments use transactVoid. The two intent
 * getters use transactWithReply and read an Intent from the reply. Callbacks and GamesInfoProvider
 * objects are written as strong interfaces so the service can call back into them. The order of
 * writes in each method is the wire layout, so it must match what the service reads.
 */
package games.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelCodec;

/**
 * Proxy for the IGamesService binder interface.
 */
public final class GamesServiceProxy extends BaseProxy {

    GamesServiceProxy(IBinder binder) {
        // All transactions are tagged with this interface descriptor.
        super(binder, "com.google.android.gms.games.internal.IGamesService");
    }

    public final void setPopupViewBinder(IBinder windowToken, Bundle options) throws RemoteException {
        Parcel parcel = obtainData();
        parcel.writeStrongBinder(windowToken);
        ParcelCodec.writeParcelable(parcel, options);
        // The window token is written before the options Bundle. Swapping the two writes would
        // change the layout the service reads.
        transactVoid(5005, parcel);
    }

    public final void registerCallbacks(GamesCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeStrongInterface(parcel, callbacks);
        transactVoid(5002, parcel);
    }

    /**
     * Writes the callbacks, then leaderboardId, then score as a 64-bit long, then scoreTag.
     * Changing this order or the width of score would break decoding on the service side.
     */
    public final void submitScore(GamesCallbacks callbacks, String leaderboardId, long score, String scoreTag) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeStrongInterface(parcel, callbacks);
        parcel.writeString(leaderboardId);
        parcel.writeLong(score);
        parcel.writeString(scoreTag);
        transactVoid(7002, parcel);
    }

    /**
     * Writes the callbacks, the room id, a raw binder and the options Bundle, in that order, under
     * code 5024.
     */
    public final void joinRoom(GamesCallbacks callbacks, String roomId, IBinder capsBinder, Bundle options) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeStrongInterface(parcel, callbacks);
        parcel.writeString(roomId);
        parcel.writeStrongBinder(capsBinder);
        ParcelCodec.writeParcelable(parcel, options);
        transactVoid(5024, parcel);
    }

    public final Intent getPlayerSearchIntent() throws RemoteException {
        // The Intent is fully built before recycle, because a recycled parcel must not be read
        // again.
        Parcel parcel = transactWithReply(9005, obtainData());
        Intent intent = ParcelCodec.createParcelable(parcel, Intent.CREATOR);
        parcel.recycle();
        return intent;
    }

    public final Intent getAchievementsIntent() throws RemoteException {
        Parcel parcel = transactWithReply(9003, obtainData());
        Intent intent = ParcelCodec.createParcelable(parcel, Intent.CREATOR);
        parcel.recycle();
        return intent;
    }

    public final void setGravityForPopups(long gravity) throws RemoteException {
        Parcel parcel = obtainData();
        parcel.writeLong(gravity);
        transactVoid(5001, parcel);
    }

    /**
     * Sends a GamesInfoProvider instead of callbacks, so the service can fetch client info through
     * GamesInfoStub.
     */
    public final void loadGameUpdates(GamesInfoProvider gamesInfo, long value) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeStrongInterface(parcel, gamesInfo);
        parcel.writeLong(value);
        transactVoid(15501, parcel);
    }

    /**
     * The request body is empty, so the transaction code is all that is sent.
     */
    public final void disconnect() throws RemoteException {
        transactVoid(5006, obtainData());
    }
}
