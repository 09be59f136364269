/*
 * Declares the single call, getClientInfo, that GamesInfoStub answers and FixedGamesInfo
 * implements by returning a stored zzfr.
 */
package games.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.games.zzfr;

/**
 * Binder interface that provides the client info.
 */
public interface GamesInfoProvider extends IInterface {
    zzfr getClientInfo() throws RemoteException;
}
