package cn.m4399.recharge.control.payimpl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.ListView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SmsPayImplTest {

    /** The game recharges yuan; on the recharge screen the player picks the channel and pays. */
    @SuppressWarnings("unchecked")
    public static RechargeActivity payWith(MainActivity game, int yuan, int channelId) {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the default SmsManager outlives a test
        OperateCenter.getInstance().recharge(game, yuan, "m" + System.nanoTime(), "金币", (ok, code, msg) -> { });
        Intent[] next = new Intent[1];
        Sdk.await("the recharge screen", () -> (next[0] = shadowOf(game).getNextStartedActivity()) != null, 10000);
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, next[0]).setup().get();
        List<PayChannel> channels = (List<PayChannel>) Sdk.read(screen, "channels");
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId() == channelId) {
                ((ListView) screen.findViewById(ResourceUtils.getId("m4399_rec_channel_list"))).setItemChecked(i, true);
            }
        }
        screen.findViewById(ResourceUtils.getId("m4399_rec_pay")).performClick();
        return screen;
    }

    public static PayResult awaitResult(RechargeActivity screen) {
        Sdk.await("the pay result", () -> Sdk.read(screen, "result") != null, 10000);
        return (PayResult) Sdk.read(screen, "result");
    }


    @Test
    public void sendsTheOrderSmsThenQueries() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        RechargeActivity screen = payWith(game, 6, 79);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("1066885544399", sent.getDestinationAddress());
        String order = sent.getText().split("#")[1];
        sent.getSentIntent().send(Activity.RESULT_OK);
        PayResult result = awaitResult(screen);
        assertEquals(PayResult.ON_PROCESS, result.getCode());
        assertEquals(order, result.getOrder());
    }

    @Test
    public void deniedSmsPermissionOnlyToasts() {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        RechargeActivity screen = payWith(game, 6, ChannelConfig.SMS_CHANNEL_ID);
        Sdk.await("the permission request", () -> game.getFragmentManager().findFragmentByTag("m4399_permission_request") != null, 5000);
        Fragment request = game.getFragmentManager().findFragmentByTag("m4399_permission_request");
        request.onRequestPermissionsResult(4399, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Sdk.idleFor(100);
        assertEquals("未获得短信权限，无法使用短信支付", ShadowToast.getTextOfLatestToast());
        assertNull(Sdk.read(screen, "result"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void failedSendAndNoSentReportEndThePay() throws Exception {
        MainActivity game = Sdk.startGameSignedIn("tank01");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        RechargeActivity failed = payWith(game, 6, 79);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        PayResult result = awaitResult(failed);
        assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, result.getCode());
        assertEquals("短信发送失败", result.getMessage());

        sms.clearLastSentTextMessageParams();
        RechargeActivity silent = payWith(game, 6, 79);
        Sdk.await("the SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        Sdk.idleFor(11000);
        result = awaitResult(silent);
        assertEquals(5, result.getCode());
        assertEquals("短信发送超时", result.getMessage());
    }
}
