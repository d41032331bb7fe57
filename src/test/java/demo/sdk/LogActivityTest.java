package demo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void splashOpensTheGameWhoseSdkInitFinishesWithTheServersConfig() {
        LogActivity splash = Robolectric.buildActivity(LogActivity.class).setup().get();
        Sdk.idleFor(1500);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity game = Sdk.startGame();
        assertEquals(game, MainActivity.m_MainActivity);
        // The config's own values are applied (the data has {base} in its links) and data collection runs.
        assertEquals(Sdk.server().base() + "/pages/circle", SdkEnvironment.getInstance().getGameInfo().getCircleUrl());
        String device = SdkEnvironment.getInstance().getDeviceInfo().getId();
        Sdk.await("the app-state reports", () -> Sdk.server().state.appStatesOf(device)
                .containsAll(List.of("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT")), 5000);

        List<Integer> codes = new ArrayList<>();
        OperateCenter.getInstance().login(game, (ok, code, user) -> codes.add(code));
        assertFalse(codes.contains(21));
    }

    @Test
    public void aKeptSessionSignsTheGameInAtInit() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        UtilPay.getInstance(game).sdkDoLogin("");
        Sdk.await("the login answer", () -> !Sdk.jsCalls().isEmpty(), 5000);
        assertEquals("LP_LoginCallback {\"unionUserId\":\"20001\",\"result\":\"success\"}", Sdk.jsCalls().get(0));
    }
}
