package cn.m4399.recharge.control.payimpl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static cn.m4399.recharge.RechargeManagerTest.awaitResult;
import static cn.m4399.recharge.RechargeManagerTest.payOn;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SmsPayImplTest {

    @Test
    public void sendsTheOrderSmsThenQueries() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        // Without SEND_SMS granted, the pay stops at a permission request instead.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        RechargeActivity screen = payOn(game, 6, 79);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("1066000000001", sent.getDestinationAddress());
        // The order id is the second "#"-separated field of the SMS text.
        String order = sent.getText().split("#")[1];
        // An OK sent report ends the pay as ON_PROCESS with the order from the SMS.
        sent.getSentIntent().send(Activity.RESULT_OK);
        PayResult result = awaitResult(screen);
        assertEquals(PayResult.ON_PROCESS, result.getCode());
        assertEquals(order, result.getOrder());
    }

    @Test
    public void deniedSmsPermissionOnlyToasts() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        // SEND_SMS is not granted, so a permission request fragment is added to the game.
        RechargeActivity screen = payOn(game, 6, ChannelConfig.SMS_CHANNEL_ID);
        Sdk.await("the permission request", () -> game.getFragmentManager().findFragmentByTag("m4399_permission_request") != null, 5000);
        Fragment request = game.getFragmentManager().findFragmentByTag("m4399_permission_request");
        // Denying SEND_SMS ends in a toast, with no result and no SMS sent.
        request.onRequestPermissionsResult(4399, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Sdk.idleFor(100);
        assertEquals("未获得短信权限，无法使用短信支付", ShadowToast.getTextOfLatestToast());
        assertNull(Sdk.read(screen, "result"));
        // payOn cleared the last SMS, so null means none was sent in this test.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void failedSendAndNoSentReportEndThePay() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Each payOn clears the last SMS, so each wait sees only the new pay's message.
        RechargeActivity failed = payOn(game, 6, 79);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        PayResult result = awaitResult(failed);
        // The result code is the platform's send error code.
        assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, result.getCode());
        assertEquals("短信发送失败", result.getMessage());

        // no service is platform code 4: a failure as well, not a sent SMS
        RechargeActivity noService = payOn(game, 6, 79);
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, awaitResult(noService).getCode());

        RechargeActivity silent = payOn(game, 6, 79);
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        // With no sent report for 11 s, the pay ends with code 5, a send timeout.
        Sdk.idleFor(11000);
        result = awaitResult(silent);
        assertEquals(5, result.getCode());
        assertEquals("短信发送超时", result.getMessage());
    }
}
