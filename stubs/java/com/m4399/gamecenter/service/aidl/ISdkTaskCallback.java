/* Stand-in for the game-centre app's binder interface: the callback that receives the box udid. */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {
    void onGetUdId(String udid) throws RemoteException;

    abstract class Stub extends Binder implements ISdkTaskCallback {
        static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onGetUdId(data.readString());
            reply.writeNoException();
            return true;
        }
    }
}
