/* Stand-in for the Play services Binder proxy base: writes the interface token and sends transactions. */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseProxy implements IInterface {
	private final IBinder remote;
	private final String descriptor;

	protected BaseProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	public IBinder asBinder() {
		return remote;
	}

	protected Parcel obtainData() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}

	protected void transactVoid(int code, Parcel data) throws RemoteException {
		transactWithReply(code, data).recycle();
	}

	protected Parcel transactWithReply(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}
}
