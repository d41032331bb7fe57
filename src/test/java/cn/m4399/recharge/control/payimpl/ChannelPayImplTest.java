package cn.m4399.recharge.control.payimpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.control.payimpl.sms.SmsPayImplTest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.PayApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ChannelPayImplTest {

    @Test
    public void paysOnThePayPageThenFetchesTheResult() throws Exception {
        RechargeActivity screen = SmsPayImplTest.payWith(Sdk.startGameSignedIn("tank01"), 6, 77);
        Sdk.await("the pay page", () -> screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null, 10000);
        DialogFragment page = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(ResourceUtils.getId("m4399_rec_pay_web_view")));
        String order = web.getLastLoadedUrl().replaceAll(".*order=(\\d+).*", "$1");
        Sdk.server().api(PayApi.class).markPaid(order);
        web.getWebViewClient().shouldOverrideUrlLoading(null, ApiUrls.PAY_RESULT + "?order=" + order);
        PayResult result = SmsPayImplTest.awaitResult(screen);
        assertEquals(PayResult.SUCCESS, result.getCode());
        assertEquals(order, result.getOrder());
    }
}
