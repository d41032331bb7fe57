package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.widget.captcha.SMSCaptchaDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CaptchaLoaderTest {
    private static final String PHONE = "13900000002";

    @Test
    public void aRepeatedSmsRequestGoesThroughTheImageCode() {
        Sdk.startGameSignedIn("tank01");
        AccountApi api = Sdk.server().api(AccountApi.class);
        List<String> sent = new ArrayList<>();
        CaptchaLoader loader = new CaptchaLoader();
        loader.sendSms(PHONE, "坦克一号", (ok, msg) -> sent.add(ok + " " + msg));
        Sdk.await("first code", () -> sent.size() == 1, 5000);
        String firstCode = api.smsCode(PHONE);

        loader.sendSms(PHONE, "坦克一号", (ok, msg) -> sent.add(ok + " " + msg));
        // A repeat request for the same phone first asks for the picture code the server issued
        // for the signed-in user's state.
        Dialog dialog = awaitCaptchaDialog();
        ((EditText) view(dialog, "m4399_ope_sms_verify_dialog_editor"))
                .setText(api.pictureCode(SdkEnvironment.getInstance().getUserInfo().getState()));
        view(dialog, "m4399_ope_sms_verify_dialog_confirm_btn").performClick();
        Sdk.await("second code", () -> sent.size() == 2, 5000);
        assertEquals("[true 验证码已发送, true 验证码已发送]", sent.toString());
        // The second send replaces the first code.
        assertNotEquals(firstCode, api.smsCode(PHONE));

        loader.sendSms(PHONE, "坦克一号", (ok, msg) -> sent.add(ok + " " + msg));
        view(awaitCaptchaDialog(), "m4399_ope_sms_verify_dialog_cancel_btn").performClick();
        // Cancelling the picture code fails the request with a message rather than dropping it.
        assertEquals("false 请先输入图片验证码", sent.get(2));
    }

    private static Dialog awaitCaptchaDialog() {
        // The dialog only counts as ready once its picture view is visible, not merely once the
        // dialog is showing.
        Sdk.await("captcha dialog", () -> ShadowDialog.getLatestDialog() instanceof SMSCaptchaDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && view(ShadowDialog.getLatestDialog(), "m4399_ope_sms_verify_pic_view").getVisibility() == View.VISIBLE, 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }
}
