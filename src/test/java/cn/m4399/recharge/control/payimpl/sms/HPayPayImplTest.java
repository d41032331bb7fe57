package cn.m4399.recharge.control.payimpl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.RechargeManagerTest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkActivity;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import standin.PayApi;
import standin.SmsBillingApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HPayPayImplTest {
    /**
     * Set by requestCode for each test.
     */
    private RechargeActivity screen;
    private HPaySdkActivity pay;

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String id) {
        // The SMS-billing screen's ids are looked up by name in its own package.
        return (T) pay.findViewById(pay.getResources().getIdentifier(id, "id", pay.getPackageName()));
    }

    /** Opens the SMS-billing screen for channel 116 and asks for the code with the phone. */
    private String requestCode() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        screen = RechargeManagerTest.payOn(game, 6, 116);
        Intent[] next = new Intent[1];
        Sdk.await("the SMS-billing screen", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000);
        // The started intent is only recorded, so the billing screen is built from it.
        pay = Robolectric.buildActivity(HPaySdkActivity.class, next[0]).setup().get();
        this.<TextView>view("hpay_dy_et_inputphone").setText("13800138000");
        view("hpay_dy_btn_getyzm").performClick();
        // The screen waits for the code SMS once the pay info, which issued the code, is back.
        Intent codeSms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        Sdk.await("the wait for the code SMS", () -> !shadowOf(game.getApplication()).getReceiversForIntent(codeSms).isEmpty(), 10000);
        // The order id is a static field set by the billing screen. The server knows the issued
        // code only once the wait above has passed.
        return Sdk.server().api(SmsBillingApi.class).issuedCode(HPaySdkAPI.orderId);
    }

    @Test
    public void paysWithTheCodeAndTheConfirmSms() throws Exception {
        String code = requestCode();
        assertEquals("6.00元", this.<TextView>view("hpay_dy_tv_paypricecontent").getText().toString());
        assertEquals("金币", this.<TextView>view("hpay_dy_tv_goodscontent").getText().toString());
        // No channel id is set for this billing flow.
        assertEquals("", HPaySdkAPI.channelid);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Asking for the code sends "YZM#" followed by the phone number.
        assertEquals("YZM#13800138000", sms.getLastSentTextMessageParams().getText());

        this.<TextView>view("hpay_dy_et_yzm").setText(code);
        view("hpay_dy_btn_ok").performClick();
        Sdk.await("the confirm SMS", () -> sms.getLastSentTextMessageParams().getText().startsWith("QR#"), 10000);
        // The sent report is what the screen waits for. An OK gives ON_PROCESS, not SUCCESS,
        // because payment is only confirmed later.
        sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.ON_PROCESS, result.getCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aFailedSimCheckPaysWithTheServersOrder() throws Exception {
        // With the SIM check failing, the confirm SMS carries an empty middle field and the
        // server's code: "QR##" + code.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        String code = requestCode();
        this.<TextView>view("hpay_dy_et_yzm").setText(code);
        view("hpay_dy_btn_ok").performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Sdk.await("the confirm SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        assertEquals("QR##" + code, sms.getLastSentTextMessageParams().getText());
        sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        assertEquals(PayResult.ON_PROCESS, RechargeManagerTest.awaitResult(screen).getCode());
    }

    @Test
    public void aWrongCodeFailsAndKeepsTheScreen() {
        requestCode();
        this.<TextView>view("hpay_dy_et_yzm").setText("x");
        view("hpay_dy_btn_ok").performClick();
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.FAILED, result.getCode());
        assertEquals("客服：800000001", result.getTips());
        // A wrong code fails the pay but leaves the billing screen open for another try.
        assertFalse(pay.isFinishing());
    }

    @Test
    public void leavingThroughTheRetainDialogCancels() throws Exception {
        requestCode();
        view("hpay_dy_iv_back").performClick();
        // Back only opens the retain dialog; its confirm button is what leaves.
        ShadowDialog.getLatestDialog().findViewById(pay.getResources().getIdentifier(
                "hpay_retain_confirm", "id", pay.getPackageName())).performClick();
        PayResult result = RechargeManagerTest.awaitResult(screen);
        assertEquals(PayResult.USER_CANCELED, result.getCode());
        assertTrue(pay.isFinishing());
        PayApi api = Sdk.server().api(PayApi.class);
        // Cancelling the order and sending the report both happen after the result, so each is
        // awaited.
        Sdk.await("the cancel", () -> "cancelled".equals(api.order(HPaySdkAPI.orderId).optString("state")), 10000);
        Sdk.await("the report", () -> !Sdk.server().api(SmsBillingApi.class).reports.isEmpty(), 10000);
    }
}
