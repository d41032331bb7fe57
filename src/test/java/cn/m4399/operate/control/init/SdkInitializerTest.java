package cn.m4399.operate.control.init;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.m4399.operate.OperateCenter;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    /** The game centre's udid service, which answers only when the test says so. */
    static class SlowGameCenter extends Binder implements ITaskBinder {
        /**
         * Held so the test can send the udid later, after init has already given up waiting.
         */
        ISdkTaskCallback callback;

        SlowGameCenter() {
            attachInterface(this, "com.m4399.gamecenter.service.aidl.ITaskBinder");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerCallback(ISdkTaskCallback callback) {
            this.callback = callback;
        }

        @Override
        public void unregisterCallback(ISdkTaskCallback callback) {
        }

        /**
         * Deliberately silent: no udid is sent until the test calls the callback itself.
         */
        @Override
        public void getGameBoxUdId() {
        }
    }

    private static long configLoads() {
        return Sdk.server().log.stream().filter("POST /sdk/config"::equals).count();
    }

    @Test
    public void aUdidThatComesAfterTheTimeoutDoesNotRunInitAgain() throws Exception {
        Sdk.reset();
        Sdk.server();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so init does not wait for permissions and instead reaches its udid
        // timeout.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SlowGameCenter gameCenter = new SlowGameCenter();
        // Binding this intent returns the slow binder, so the udid does not arrive in time.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "ChannelService"), gameCenter);
        long before = configLoads();
        Robolectric.buildActivity(MainActivity.class).setup();
        Sdk.idleFor(1600);
        Sdk.await("the SDK's init", () -> ((SdkInitializer) Sdk.read(OperateCenter.getInstance(), "initManager")).isInited(), 5000);

        // The late udid. It must not start a second config load.
        gameCenter.callback.onGetUdId("20001");
        Sdk.idleFor(100);
        // A wall-clock wait as well as the looper idle, so work off the main looper has time to
        // show up in the log.
        Thread.sleep(500);
        // Exactly one config load for this start, both before and after the late udid.
        assertEquals(before + 1, configLoads());
    }
}
