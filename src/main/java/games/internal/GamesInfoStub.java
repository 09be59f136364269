/*
 * Answers incoming binder transactions for the client-info interface. It calls the subclass's
 * getClientInfo and writes the result into the reply.
 */
package games.internal;

import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseStub;
import binder.ParcelCodec;

import com.google.android.gms.internal.games.zzfr;

/**
 * Binder stub for the {@code IGamesClient} interface.
 */
public abstract class GamesInfoStub extends BaseStub implements GamesInfoProvider {
    public GamesInfoStub() {
        // The descriptor string must match the one the remote caller uses, or its transactions
        // will not be accepted.
        super("com.google.android.gms.games.internal.IGamesClient");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Transaction 1001 asks for the client info.
        if (code != 1001) {
            // Every code other than 1001 is reported as not handled.
            return false;
        }
        zzfr clientInfo = this.getClientInfo();
        // The no-exception marker must come before the return value, because that is the order in
        // which the standard binder reply layout is read.
        reply.writeNoException();
        ParcelCodec.writeReturnValue(reply, clientInfo);
        return true;
    }
}
