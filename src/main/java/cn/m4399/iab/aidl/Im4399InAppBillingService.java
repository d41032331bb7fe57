package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Billing service interface. Only the server-side Stub is shown; transaction codes 1 to 4 are
 * registerCallback, unregisterCallback, checkBillingSupport and dispatchRequest (see onTransact).
 */
public interface Im4399InAppBillingService extends IInterface {
    int checkBillingSupport(String userId, String purchaseType, String callbackTag) throws RemoteException;

    void dispatchRequest(String type, Bundle extras) throws RemoteException;

    void registerCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    void unregisterCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    public abstract class Stub extends Binder implements Im4399InAppBillingService {

        public Stub() {
            attachInterface(this, "cn.m4399.iab.aidl.Im4399InAppBillingService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int check;
            switch (code) {
                case 1:
                    // Every call first checks the interface token, so a parcel written for another
                    // interface is rejected.
                    data.enforceInterface("cn.m4399.iab.aidl.Im4399InAppBillingService");
                    // A null binder becomes a null callback through asInterface.
                    registerCallback(Im4399InAppBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("cn.m4399.iab.aidl.Im4399InAppBillingService");
                    unregisterCallback(Im4399InAppBillingCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("cn.m4399.iab.aidl.Im4399InAppBillingService");
                    // The three strings are read in the order userId, purchaseType, callbackTag,
                    // so the sender must write them in that order.
                    check = checkBillingSupport(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    // The result int is written after the no-exception marker, so the caller must
                    // call readException before readInt.
                    reply.writeInt(check);
                    return true;
                case 4:
                    Bundle _arg1;
                    data.enforceInterface("cn.m4399.iab.aidl.Im4399InAppBillingService");
                    String _arg0 = data.readString();
                    // The same 0/1 presence flag as in the callback: 0 delivers a null Bundle to
                    // dispatchRequest.
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    dispatchRequest(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: replies with the descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("cn.m4399.iab.aidl.Im4399InAppBillingService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
