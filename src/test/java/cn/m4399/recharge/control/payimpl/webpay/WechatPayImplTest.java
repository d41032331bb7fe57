package cn.m4399.recharge.control.payimpl.webpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.m4399.recharge.control.payimpl.QQWalletPayImplTest;
import cn.m4399.recharge.RechargeManagerTest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class WechatPayImplTest {

    @Test
    public void withoutWechatOnlyToasts() {
        RechargeActivity screen = RechargeManagerTest.payOn(Sdk.startGameSignedIn("tank01"), 6, 54);
        Sdk.idleFor(100);
        assertEquals("请先安装最新版微信", ShadowToast.getTextOfLatestToast());
        assertNull(Sdk.read(screen, "result"));
    }

    @Test
    public void opensWechatFromThePageThenQueriesOnLeaving() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        QQWalletPayImplTest.install(game, "com.tencent.mm", "weixin");
        RechargeActivity screen = RechargeManagerTest.payOn(game, 6, 54);
        Sdk.await("the pay page", () -> screen.getSupportFragmentManager().findFragmentByTag("GlassPayWebDialog") != null, 10000);
        GlassPayWebDialog page = (GlassPayWebDialog) screen.getSupportFragmentManager().findFragmentByTag("GlassPayWebDialog");
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(ResourceUtils.getId("m4399_rec_glass_webview")));
        String order = web.getLastLoadedUrl().replaceAll(".*/pay/wechat\\?order=", "");
        web.getWebViewClient().shouldOverrideUrlLoading(null, "weixin://wap/pay?order=" + order);
        Intent wechat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        assertEquals("weixin://wap/pay?order=" + order, wechat.getDataString());

        page.getDialog().cancel();
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.REDIRECT, result.getCode());
    }
}
