package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.activity.UserCenterActivityTest;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BallApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class QqServiceHelperTest {

    /**
     * Registers a package under QQ's package name so the device reports QQ as installed.
     */
    private static void installQq(MainActivity game) {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
    }

    @Test
    public void theVipUserReachesTheirServiceQqAndClosesTheAlert() throws Exception {
        // Reset so that the close-alert count asserted below starts from zero.
        Sdk.server().api(BallApi.class).reset();
        MainActivity game = Sdk.startGameSignedIn("tank02");
        installQq(game);
        UserCenterActivity centre = UserCenterActivityTest.open(game, 0);
        centre.findViewById(ResourceUtils.getId("m4399_ope_usercenter_service")).performClick();
        // Lets over two seconds of scheduled work run before the started activity is read, since
        // the service action isn't immediate.
        Sdk.idleFor(2100);
        // The VIP account is sent to a QQ chat with its service number.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800000001", shadowOf(centre).getNextStartedActivity().getDataString());

        View vip = centre.findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip"));
        centre.findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip_close")).performClick();
        Sdk.await("the alert closed", () -> vip.getVisibility() == View.GONE, 5000);
        // Closing the alert is sent to the server once and saved locally as "1", so a reopened
        // centre keeps the alert hidden.
        assertEquals(1, Sdk.server().api(BallApi.class).closeAlert("tank02"));
        assertEquals("1", SdkEnvironment.getInstance().get("close_alert", ""));
        UserCenterActivity again = UserCenterActivityTest.open(game, 0);
        assertEquals(View.GONE, again.findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip")).getVisibility());
    }

    @Test
    public void othersGetTheGamesServicePageOrAToast() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        QqServiceHelper helper = new QqServiceHelper();
        helper.openQq(game);
        Sdk.idleFor(2100);
        // Without QQ installed, the helper shows the install-QQ toast instead of opening anything.
        assertEquals(ResourceUtils.getString("m4399_ope_warn_install_qq"), ShadowToast.getTextOfLatestToast());

        installQq(game);
        UserCenterActivity centre = UserCenterActivityTest.open(game, 0);
        centre.findViewById(ResourceUtils.getId("m4399_ope_usercenter_service")).performClick();
        Sdk.idleFor(2100);
        // An account that isn't VIP, with QQ installed, gets the game's service page.
        assertEquals(Sdk.server().base() + "/pages/service", shadowOf(centre).getNextStartedActivity().getDataString());

        // With an empty config there is no QQ contact to open, so the no-client toast shows.
        SdkEnvironment.getInstance().getGameInfo().applyConfig(new JSONObject());
        helper.openQq(game);
        Sdk.idleFor(10);
        assertEquals(ResourceUtils.getString("m4399_ope_no_client_qq"), ShadowToast.getTextOfLatestToast());
    }
}
