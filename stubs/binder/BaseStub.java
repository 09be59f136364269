/* Stand-in for the Play services Binder stub base: checks the interface token, then hands the call on. */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseStub extends Binder implements IInterface {

	protected BaseStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code > LAST_CALL_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(getInterfaceDescriptor());
		return dispatchTransaction(code, data, reply, flags);
	}

	protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return false;
	}
}
