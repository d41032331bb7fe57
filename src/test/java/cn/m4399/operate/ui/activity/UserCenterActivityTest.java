package cn.m4399.operate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BallApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

    /**
     * Type 0 opens the home page with no extras. Any other type also carries a message page URL,
     * which the web page loads.
     */
    public static UserCenterActivity open(MainActivity game, int type) {
        Intent intent = new Intent(game, UserCenterActivity.class);
        if (type != 0) {
            intent.putExtra("FRG_TYPE", type).putExtra("MSG_URL", Sdk.server().base() + "/sdk/message/page?state=s");
        }
        return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
    }

    private static View find(UserCenterActivity centre, String id) {
        return centre.findViewById(ResourceUtils.getId(id));
    }

    private static ListView list(UserCenterActivity centre) {
        return (ListView) find(centre, "coupon_lv");
    }

    /** Taps the row of the coupon with this serial, as laid out on the screen. */
    private static void tap(UserCenterActivity centre, String serial) {
        ListView list = list(centre);
        // Uses the fragment's own coupon list so positions follow the row order. getChildAt(i)
        // matches position i only while the list shows from its first row.
        List<Coupon> coupons = (List<Coupon>) Sdk.read(centre.getSupportFragmentManager().getFragments().get(0), "coupons");
        for (int i = 0; i < coupons.size(); i++) {
            if (coupons.get(i).getSerial().equals(serial)) {
                list.performItemClick(list.getChildAt(i), i, 0);
                return;
            }
        }
        throw new AssertionError("no coupon " + serial);
    }

    /**
     * Same lookup as tap(). A visible mask marks a coupon that can still be received.
     */
    private static int maskOf(UserCenterActivity centre, String serial) {
        List<Coupon> coupons = (List<Coupon>) Sdk.read(centre.getSupportFragmentManager().getFragments().get(0), "coupons");
        for (int i = 0; i < coupons.size(); i++) {
            if (coupons.get(i).getSerial().equals(serial)) {
                return list(centre).getChildAt(i).findViewById(ResourceUtils.getId("coupon_get_mask")).getVisibility();
            }
        }
        throw new AssertionError("no coupon " + serial);
    }

    @Test
    public void homeRowsOpenTheCouponsAndBackPopsThenFinishes() throws Exception {
        Sdk.server().api(BallApi.class).reset();
        MainActivity game = Sdk.startGameSignedIn("tank02");
        UserCenterActivity centre = open(game, 0);
        assertEquals("我的优惠券", ((TextView) find(centre, "usercenter_action_item_title")).getText().toString());
        assertEquals(View.VISIBLE, find(centre, "m4399_ope_usercenter_vip").getVisibility());
        find(centre, "m4399_ope_usercenter_coupon").performClick();
        // Fragment changes are posted to the looper, so it is idled before the fragments are read.
        Sdk.idleFor(10);
        List<Fragment> shown = centre.getSupportFragmentManager().getFragments();
        assertTrue(shown.get(0) instanceof CouponListFragment);
        // The first back press pops the coupon fragment and leaves the activity open. The second
        // one finishes it.
        centre.onBackPressed();
        Sdk.idleFor(10);
        assertTrue(centre.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(!centre.isFinishing());
        centre.onBackPressed();
        assertTrue(centre.isFinishing());

        UserCenterActivity page = open(game, 2);
        assertEquals(Sdk.server().base() + "/sdk/message/page?state=s",
                shadowOf((WebView) find(page, "m4399_ope_usercenter_web")).getLastLoadedUrl());
    }

    @Test
    public void couponPageListsRefreshesExplainsAndReceivesDelayCoupons() throws Exception {
        BallApi api = Sdk.server().api(BallApi.class);
        api.reset();
        long now = System.currentTimeMillis() / 1000;
        // Two delay coupons for this user. Together with the one the SDK already holds, the
        // manager must report three.
        api.grantDelayCoupon("tank02", "D8", 4, 60, now - 59);
        api.grantDelayCoupon("tank02", "D9", 3, 60, now - 59);
        MainActivity game = Sdk.startGameSignedIn("tank02");
        Sdk.await("the delay coupons", () -> SdkEnvironment.getInstance().getControlHelper().getCoupons().size() == 3, 5000);
        UserCenterActivity centre = open(game, 1);
        // Six rows are shown once the delay coupons are merged with the rest of the list.
        Sdk.await("the coupon list", () -> list(centre).getAdapter() != null && list(centre).getAdapter().getCount() == 6, 5000);
        // Idle until D9 shows its receive mask. D2001 shows none.
        Sdk.idleFor(2100);
        assertEquals(View.VISIBLE, maskOf(centre, "D9"));
        assertEquals(View.GONE, maskOf(centre, "D2001"));

        find(centre, "coupon_update").performClick();
        Sdk.await("the refresh", () -> ResourceUtils.getString("m4399_ope_coupon_upd_suc").equals(ShadowToast.getTextOfLatestToast()), 5000);
        find(centre, "coupon_more").performClick();
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(howTo).getMessage().toString().startsWith("参加游戏活动"));

        // Tapping S2002 or S2003 only raises that coupon's own toast.
        tap(centre, "S2002");
        Sdk.idleFor(10);
        assertEquals(ResourceUtils.getString("m4399_ope_coupon_game_diff"), ShadowToast.getTextOfLatestToast());
        tap(centre, "S2003");
        Sdk.idleFor(10);
        assertEquals(ResourceUtils.getString("m4399_ope_coupon_overdue"), ShadowToast.getTextOfLatestToast());

        // Receiving D9 hides its mask, and the server's coupons for the user then hold "CD9".
        tap(centre, "D9");
        Sdk.await("the receipt", () -> ResourceUtils.getString("m4399_ope_draw_coupon_success").equals(ShadowToast.getTextOfLatestToast()), 5000);
        Sdk.idleFor(10);
        assertEquals(View.GONE, maskOf(centre, "D9"));
        assertTrue(api.couponsOf("tank02").toString().contains("\"CD9\""));

        // D8 is received through the manager, not through the page. Tapping its row afterwards
        // must report it as already received and hide its mask.
        final List<String> elsewhere = new ArrayList<>();
        SdkEnvironment.getInstance().getControlHelper().delayCoupon("D8", r -> elsewhere.add(r.getMessage()));
        Sdk.await("the receipt elsewhere", () -> !elsewhere.isEmpty(), 5000);
        tap(centre, "D8");
        Sdk.await("already received", () -> "该游戏点已经领取过了".equals(ShadowToast.getTextOfLatestToast()), 5000);
        Sdk.idleFor(10);
        assertEquals(View.GONE, maskOf(centre, "D8"));

        // No fragment is left on the stack here, so one back press finishes the activity.
        centre.onBackPressed();
        assertTrue(centre.isFinishing());
    }
}
