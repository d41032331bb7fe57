package cn.m4399.recharge.control.payimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.RechargeManagerTest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class QQWalletPayImplTest {

    /** The platform reports an app of the package that views the scheme. */
    public static void install(MainActivity game, String pkg, String scheme) {
        // The activity name only has to exist so the intent filter can be attached to it.
        ComponentName app = new ComponentName(pkg, pkg + ".EntryActivity");
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        pm.addActivityIfNotPresent(app);
        // The app is found as a viewer of the scheme only with VIEW, DEFAULT and that scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void withoutQqOnlyToasts() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        RechargeActivity screen = RechargeManagerTest.payOn(game, 6, 39);
        // This lets the posted toast show. No result means the pay never started.
        Sdk.idleFor(100);
        assertEquals("未安装QQ或当前版本不支持QQ钱包", ShadowToast.getTextOfLatestToast());
        assertNull(Sdk.read(screen, "result"));
    }

    @Test
    public void handsTheOrderUrlToQqThenQueries() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        install(game, "com.tencent.mobileqq", "mqqapi");
        RechargeActivity screen = RechargeManagerTest.payOn(game, 6, 39);
        Intent[] next = new Intent[1];
        Sdk.await("QQ", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000);
        assertEquals("com.tencent.mobileqq", next[0].getPackage());
        assertTrue(next[0].getDataString().startsWith("mqqapi://wallet/pay?"));
        // After QQ is handed the order URL, the query runs later. The time is advanced past it so
        // the result is REDIRECT.
        Sdk.idleFor(2100);
        assertEquals(PayResult.REDIRECT, RechargeManagerTest.awaitResult(screen).getCode());
    }
}
