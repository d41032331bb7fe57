package cn.m4399.operate.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SdkEnvironmentTest {

    /** The data collector's threads and the main thread send the device JSON at the same time. */
    @Test
    public void deviceJsonStaysWholeWhenThreadsBuildItAtOnce() throws Exception {
        Sdk.startGame();
        SdkEnvironment env = SdkEnvironment.getInstance();
        // Two threads each build and parse the device JSON 2000 times. A torn build would fail to
        // parse or lose GAME_KEY.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            Future<?>[] runs = new Future<?>[2];
            for (int i = 0; i < runs.length; i++) {
                runs[i] = threads.submit(() -> {
                    for (int n = 0; n < 2000; n++) {
                        assertEquals("YOUR_GAME_KEY", new JSONObject(env.getDeviceJson()).getString("GAME_KEY"));
                    }
                    return null;
                });
            }
            // get() rethrows a worker's assertion failure wrapped in an ExecutionException, so the
            // failure surfaces here.
            for (Future<?> run : runs) {
                run.get();
            }
        } finally {
            threads.shutdown();
        }
    }
}
