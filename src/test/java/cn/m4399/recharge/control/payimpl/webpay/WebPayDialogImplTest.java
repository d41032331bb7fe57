package cn.m4399.recharge.control.payimpl.webpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PayApi;
import testutil.Sdk;

import static cn.m4399.recharge.RechargeManagerTest.awaitResult;
import static cn.m4399.recharge.RechargeManagerTest.payOn;

@RunWith(RobolectricTestRunner.class)
public class WebPayDialogImplTest {

    /** The pay dialog of the screen, once the order gave its page. */
    private static NormalPayWebDialog payDialog(RechargeActivity screen) {
        Sdk.await("the pay page", () -> screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null, 5000);
        return (NormalPayWebDialog) screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
    }

    /** The player confirms on the page: the page's pay action redirects the web view to the result URL. */
    private static void submit(NormalPayWebDialog dialog, boolean paid) throws Exception {
        WebView web = (WebView) dialog.getView().findViewById(ResourceUtils.getId("m4399_rec_pay_web_view"));
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Sdk.server().base() + "/pay/page?order="));
        String order = NumberUtils.substringBetween(page, "order=", "&");
        if (paid) {
            Sdk.server().api(PayApi.class).markPaid(order);
        }
        HttpURLConnection pay = (HttpURLConnection) new URL(Sdk.server().base() + "/pay/page?order=" + order + "&submit=1").openConnection();
        pay.setInstanceFollowRedirects(false);
        assertEquals(302, pay.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay.getHeaderField("Location"));
    }

    @Test
    public void thePageEndsUnpaidUnlessTheOrderWasPaidAndLeavingItIsPending() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank02");
        RechargeActivity screen = payOn(game, 6, 76);
        submit(payDialog(screen), false);
        PayResult unpaid = awaitResult(screen);
        assertEquals(PayResult.FAILED_ONLINE, unpaid.getCode());
        assertEquals("订单未支付", unpaid.getMessage());

        screen = payOn(game, 6, 160);
        submit(payDialog(screen), true);
        assertEquals(PayResult.SUCCESS, awaitResult(screen).getCode());

        screen = payOn(game, 6, 77); // channel pay (ChannelPayImpl)
        payDialog(screen).getDialog().cancel();
        assertEquals(PayResult.REDIRECT, awaitResult(screen).getCode());
    }

    @Test
    public void theRegisterPageAsksTheServerOnAFailureUrl() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank02");
        RechargeActivity screen = payOn(game, 6, 149);
        submit(payDialog(screen), false);
        PayResult result = awaitResult(screen);
        assertEquals(PayResult.FAILED_ONLINE, result.getCode());
        assertEquals("13800000002", game.getSharedPreferences(game.getPackageName() + "_preferences", 0).getString("REGISTERPHONE", null));
    }
}
