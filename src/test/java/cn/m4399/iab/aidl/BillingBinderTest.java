package cn.m4399.iab.aidl;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingBinderTest {
    /**
     * Must equal the stub's interface descriptor, because generated AIDL stubs check this token
     * before dispatching a call.
     */
    private static final String SERVICE = "cn.m4399.iab.aidl.Im4399InAppBillingService";

    /** A service on the Stub: answers support checks and sends each request's result to its callbacks. */
    static class BillingService extends Im4399InAppBillingService.Stub {
        final List<Im4399InAppBillingCallback> callbacks = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int checkBillingSupport(String userId, String purchaseType, String callbackTag) {
            // Answers 0 for "inapp" and 3 for any other type, which the two assertions below rely
            // on.
            return "inapp".equals(purchaseType) ? 0 : 3;
        }

        @Override
        public void dispatchRequest(String type, Bundle extras) throws RemoteException {
            Bundle result = new Bundle();
            result.putString("type", type);
            result.putString("order", extras.getString("order"));
            // Callbacks run synchronously within the transaction, so the results are heard by the
            // time call returns.
            for (Im4399InAppBillingCallback callback : callbacks) {
                callback.onBillingResult(result);
            }
        }

        @Override
        public void registerCallback(Im4399InAppBillingCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(Im4399InAppBillingCallback callback) {
            callbacks.remove(callback);
        }
    }

    /** Stands for the binder of another process: no local interface, so asInterface gives a proxy. */
    static class RemoteBinder extends Binder {
        private final IBinder target;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Forwards the parcel through the target's transact, as a call from another process
            // would arrive.
            return target.transact(code, data, reply, flags);
        }
    }

    /**
     * Writes the interface token and then each argument in order. A Bundle is preceded by 1,
     * meaning non-null, and any other argument must be a String or the cast fails.
     */
    private static Parcel call(IBinder service, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        for (Object arg : args) {
            if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else if (arg instanceof Bundle) {
                data.writeInt(1);
                ((Bundle) arg).writeToParcel(data, 0);
            } else {
                data.writeString((String) arg);
            }
        }
        // Flags 0 make this a two-way call that fills the reply.
        service.transact(code, data, reply, 0);
        data.recycle();
        // Rethrows any exception the service wrote and moves past that header, so the caller reads
        // the return value next. Only data is recycled; reply belongs to the caller.
        reply.readException();
        return reply;
    }

    @Test
    public void aClientTransactsWithTheServiceAndHearsThroughTheCallbackProxy() throws Exception {
        final List<Bundle> heard = new ArrayList<>();
        Im4399InAppBillingCallback.Stub callback = new Im4399InAppBillingCallback.Stub() {
            @Override
            public void onBillingResult(Bundle bundle) {
                heard.add(bundle);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        BillingService service = new BillingService();
        IBinder remoteService = new RemoteBinder(service);

        // Transaction 3 is the support check.
        assertEquals(0, call(remoteService, 3, "u1", "inapp", "tag").readInt());
        assertEquals(3, call(remoteService, 3, "u1", "subs", "tag").readInt());

        // Transaction 1 registers the callback. Wrapping it in RemoteBinder means the service
        // holds a proxy, so results travel back through a transaction.
        call(remoteService, 1, new RemoteBinder(callback));
        assertEquals(1, service.callbacks.size());
        Bundle extras = new Bundle();
        extras.putString("order", "o-1");
        // Transaction 4 dispatches a "buy" request with the order extras.
        call(remoteService, 4, "buy", extras);
        assertEquals(1, heard.size());
        assertEquals("buy", heard.get(0).getString("type"));
        assertEquals("o-1", heard.get(0).getString("order"));
    }
}
