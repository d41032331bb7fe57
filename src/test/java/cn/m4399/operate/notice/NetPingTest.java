package cn.m4399.operate.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetPingTest {

    @Test
    public void pingGivesTheRoundTripOfThisMachineAndMinusOneWithoutNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Loopback answers, so the round trip is zero or more.
        assertTrue(NetPing.ping(app, "127.0.0.1") >= 0);

        // With no active network, ping returns -1, even for loopback.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(-1, NetPing.ping(app, "127.0.0.1"));
    }
}
