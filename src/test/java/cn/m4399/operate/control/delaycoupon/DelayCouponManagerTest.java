package cn.m4399.operate.control.delaycoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.common.ApiResult;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.operate.ui.widget.ball.AssistPopView;
import cn.m4399.operate.ui.widget.ball.BallManager;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.BallApi;
import standin.Reply;
import standin.StandInServer;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DelayCouponManagerTest {

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    @Test
    public void delayCouponsPopCountDownAndShowTheBannerAtZero() throws Exception {
        BallApi api = Sdk.server().api(BallApi.class);
        api.reset();
        // sShowing is static and outlives a single test, so it is cleared first; a banner left
        // showing by an earlier test could otherwise stop this one from appearing.
        Field showing = HintBannerView.class.getDeclaredField("sShowing");
        showing.setAccessible(true);
        showing.set(null, false);
        MainActivity game = Sdk.startGameSignedIn("tank02");
        BallManager ball = SdkEnvironment.getInstance().getBallView();
        DelayCouponManager coupons = SdkEnvironment.getInstance().getControlHelper();
        Sdk.await("the delay coupons", coupons::hasCoupons, 5000);

        // Idle just past five seconds so the delay pop view has been shown before it is read.
        Sdk.idleFor(5100);
        AssistPopView delayPop = (AssistPopView) Sdk.read(ball, "delayPopView");
        assertFalse(delayPop.isClosed());
        assertEquals("您的游戏点9分钟后可领取，点击查看", text(delayPop, "m4399_ope_pop_content"));
        // The manager keeps each coupon's remaining seconds in the environment under this key.
        // After the idle the kept value must be below 596, which shows the countdown has moved.
        JSONObject kept = new JSONObject(SdkEnvironment.getInstance().get("20002-DELAY-COUPON", ""));
        assertTrue(kept.getInt("20002-D2001") < 596);
        delayPop.performClick();
        Intent coupon = shadowOf(game).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals(1, coupon.getIntExtra("FRG_TYPE", 0));

        api.grantDelayCoupon("tank02", "D9", 3, 60, System.currentTimeMillis() / 1000 - 58);
        final List<ApiResult> fetched = new ArrayList<>();
        coupons.fetchCoupons(fetched::add);
        Sdk.await("the new list", () -> !fetched.isEmpty(), 5000);
        // The banner is looked up only after both idles, because it need not be attached to the
        // window any earlier.
        Sdk.idleFor(3000);
        Sdk.idleFor(1600);
        HintBannerView banner = null;
        // Keeps the last HintBannerView among the window's views. If none was added, banner stays
        // null and text() fails on it.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            banner = v instanceof HintBannerView ? (HintBannerView) v : banner;
        }
        assertEquals("5秒后关闭", text(banner, "close_tv"));
        final HintBannerView shown = banner;
        // The close label must tick from 5 to 4 within three seconds.
        Sdk.await("the banner's countdown", () -> text(shown, "close_tv").equals("4秒后关闭"), 3000);
        // Tapping get opens the coupon page (FRG_TYPE 1) and takes the banner off the window.
        banner.findViewById(ResourceUtils.getId("get_tv")).performClick();
        assertEquals(1, shadowOf(game).getNextStartedActivity().getIntExtra("FRG_TYPE", 0));
        assertFalse(banner.isAttachedToWindow());
    }

    @Test
    public void aListReplyWithoutCouponsIsNoCouponsAndNoBannerShowsWithoutALiveActivity() throws Exception {
        Sdk.server().api(BallApi.class).reset();
        MainActivity game = Sdk.startGameSignedIn("tank02");
        // route() hands back the route it replaced. The list is answered with an empty envelope
        // (200, no data) for this test only, and the old route is restored in finally so later
        // tests get the normal reply.
        StandInServer.Route list = Sdk.server().route("/sdk/coupon/delay/list", r -> Reply.envelope(200, "", null));
        final List<ApiResult> fetched = new ArrayList<>();
        try {
            SdkEnvironment.getInstance().getControlHelper().fetchCoupons(fetched::add);
            Sdk.await("the answer", () -> !fetched.isEmpty(), 5000);
        } finally {
            Sdk.server().route("/sdk/coupon/delay/list", list);
        }
        // A reply carrying no coupon data counts as a failure, not as an empty success.
        assertFalse(fetched.get(0).isSuccess());

        // With the activity finished, create() must add no banner to its window, even after the
        // idle below.
        game.finish();
        HintBannerView.create();
        Sdk.idleFor(1600);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews().stream()
                .noneMatch(v -> v instanceof HintBannerView));
    }
}
