package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for billing results, carried over Binder under the descriptor string
 * "cn.m4399.iab.aidl.Im4399InAppBillingCallback".
 */
public interface Im4399InAppBillingCallback extends IInterface {
    void onBillingResult(Bundle bundle) throws RemoteException;

    public abstract class Stub extends Binder implements Im4399InAppBillingCallback {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, "cn.m4399.iab.aidl.Im4399InAppBillingCallback");
        }

        /**
         * Returns null for a null binder, the local object when caller and service share a
         * process, and a marshalling proxy otherwise.
         */
        public static Im4399InAppBillingCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("cn.m4399.iab.aidl.Im4399InAppBillingCallback");
            if (iInterface != null && (iInterface instanceof Im4399InAppBillingCallback)) {
                return (Im4399InAppBillingCallback) iInterface;
            }
            return new CallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle = null;
            switch (code) {
                case 1:
                    data.enforceInterface("cn.m4399.iab.aidl.Im4399InAppBillingCallback");
                    // A leading int of 0 means the sender passed a null Bundle, so onBillingResult
                    // receives null.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onBillingResult(bundle);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answers a descriptor query with the interface
                // name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("cn.m4399.iab.aidl.Im4399InAppBillingCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class CallbackProxy implements Im4399InAppBillingCallback {
            private IBinder mRemote;

            CallbackProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onBillingResult(Bundle result) throws RemoteException {
                // Both parcels are recycled in finally, even when transact or readException
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.m4399.iab.aidl.Im4399InAppBillingCallback");
                    // The presence flag must be written before the Bundle, matching the readInt
                    // check in onTransact.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
