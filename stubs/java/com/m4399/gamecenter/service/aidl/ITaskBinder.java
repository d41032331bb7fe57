/* Stand-in for the game-centre app's binder interface: the service that hands out the box udid. */
package com.m4399.gamecenter.service.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {
    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void getGameBoxUdId() throws RemoteException;

    abstract class Stub {
        static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

        /** Null for a null binder, else the local object or a proxy to the remote one. */
        public static ITaskBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITaskBinder ? (ITaskBinder) local : new Proxy(obj);
        }
    }

    /** Calls 1 to 3 in the order of the methods above. */
    class Proxy implements ITaskBinder {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private void call(int code, ISdkTaskCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                if (code != 3) {
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                }
                remote.transact(IBinder.FIRST_CALL_TRANSACTION + code - 1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
            call(1, callback);
        }

        @Override
        public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
            call(2, callback);
        }

        @Override
        public void getGameBoxUdId() throws RemoteException {
            call(3, null);
        }
    }
}
