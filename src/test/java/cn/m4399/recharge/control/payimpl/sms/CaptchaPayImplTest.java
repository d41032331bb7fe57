package cn.m4399.recharge.control.payimpl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.m4399.recharge.RechargeManagerTest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.confirm.CaptchaConfirmView;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PayApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CaptchaPayImplTest {

    private static RechargeActivity payByCaptcha(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        // The line number is set before sign-in. An empty one gets no captcha, which ends the pay
        // in the other test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone);
        MainActivity game = Sdk.startGameSignedIn("tank01");
        // Without SEND_SMS the pay would stop at a permission request.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        return RechargeManagerTest.payOn(game, 6, 80);
    }

    @Test
    public void typedCaptchaIsCheckedThenQueried() throws Exception {
        RechargeActivity screen = payByCaptcha("13800138000");
        Sdk.await("the confirm view", () -> screen.getSupportFragmentManager().findFragmentByTag("CaptchaConfirmView") != null, 5000);
        CaptchaConfirmView view = (CaptchaConfirmView) screen.getSupportFragmentManager().findFragmentByTag("CaptchaConfirmView");
        EditText input = (EditText) view.getView().findViewById(ResourceUtils.getId("m4399_rec_captcha_input"));
        // The input is enabled only once the captcha has been sent.
        Sdk.await("the captcha sent", input::isEnabled, 10000);

        input.setText("x");
        view.getView().findViewById(ResourceUtils.getId("m4399_rec_captcha_confirm")).performClick();
        Sdk.await("the wrong captcha", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A wrong captcha keeps the view, so the player can type again.
        assertTrue(view.isAdded());

        String order = (String) Sdk.read(Sdk.read(view, "impl"), "orderId");
        PayApi api = Sdk.server().api(PayApi.class);
        input.setText(api.order(order).getString("captcha"));
        // The order is marked paid before the right captcha is sent, so the query after the check
        // finds it paid.
        api.markPaid(order);
        view.getView().findViewById(ResourceUtils.getId("m4399_rec_captcha_confirm")).performClick();
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.SUCCESS, result.getCode());
        // Removing the view happens after the result is set.
        Sdk.idleFor(100);
        assertFalse(view.isAdded());
    }

    @Test
    public void noCaptchaForABadPhoneFailsWithTheServiceHint() {
        RechargeActivity screen = payByCaptcha("");
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.FAILED, result.getCode());
        // A failure carries the customer-service hint as its tips.
        assertEquals("客服：800000001", result.getTips());
    }
}
