package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountApi;
import standin.Reply;
import standin.StandInServer;
import testutil.Sdk;

/**
 * Each callback outcome is stored as "code msg", in order of arrival.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneDialogTest {
    private final List<String> results = new ArrayList<>();

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }

    @Test
    public void bindsThePhoneWithThePictureAndSmsCodes() {
        MainActivity activity = Sdk.startGameSignedIn("tank01");
        OperateCenter.getInstance().bindPhone(activity, (code, msg) -> results.add(code + " " + msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BindPhoneDialog);
        // The picture captcha loads asynchronously, so the test waits for it before typing.
        Sdk.await("picture shown", () -> view(dialog, "phone_bind_pic_code_img").getVisibility() == View.VISIBLE, 5000);
        ((EditText) view(dialog, "m4399_ope_bind_phone")).setText("13900000001");
        SendSmsButton smsButton = (SendSmsButton) view(dialog, "m4399_ope_bind_send_sms");
        smsButton.performClick();
        // The label changes only after the send request succeeds.
        Sdk.await("countdown", () -> smsButton.getText().toString().startsWith("重新获取"), 5000);
        smsButton.stopCountdown();

        AccountApi api = Sdk.server().api(AccountApi.class);
        ((EditText) view(dialog, "m4399_ope_bind_pic_code")).setText(api.pictureCode(SdkEnvironment.getInstance().getUserInfo().getState()));
        ((EditText) view(dialog, "m4399_ope_bind_sms_code")).setText("x");
        view(dialog, "m4399_ope_bind_submit").performClick();
        // A wrong SMS code shows a toast, leaves the dialog open and reports nothing, so
        // results.get(0) below is the successful bind.
        Sdk.await("refused", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(dialog.isShowing());
        ((EditText) view(dialog, "m4399_ope_bind_sms_code")).setText(api.smsCode("13900000001"));
        view(dialog, "m4399_ope_bind_submit").performClick();
        Sdk.await("bound", () -> !results.isEmpty(), 5000);
        assertEquals("1 绑定成功", results.get(0));

        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> results.add(code + " " + msg));
        // The state callback appends to the same list, so the list now holds 2 entries.
        Sdk.await("state", () -> results.size() == 2, 5000);
        assertEquals("1 已绑定手机", results.get(1));
    }

    @Test
    public void bindingNeedsASignedInAccountWithoutAPhone() {
        // Without sign-in, both calls answer -2. The expected order shows those answers arrive
        // before either signed-in answer.
        MainActivity activity = Sdk.startGame();
        OperateCenter.getInstance().bindPhone(activity, (code, msg) -> results.add("bind " + code));
        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> results.add("state " + code));
        activity = Sdk.startGameSignedIn("tank02");
        OperateCenter.getInstance().bindPhone(activity, (code, msg) -> results.add("bind " + code));
        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> results.add("state " + code));
        Sdk.await("state", () -> results.size() == 4, 5000);
        assertEquals("[bind -2, state -2, bind 1, state 1]", results.toString());
    }

    @Test
    public void aPictureThatFailsToLoadMayBeTappedForAnother() {
        MainActivity activity = Sdk.startGameSignedIn("tank01");
        // route returns the previous handler, which the finally block puts back so later tests get
        // real pictures.
        StandInServer.Route picture = Sdk.server().route("/sdk/captcha/picture", r -> Reply.status(500, "down"));
        Dialog dialog;
        try {
            OperateCenter.getInstance().bindPhone(activity, (code, msg) -> results.add(code + " " + msg));
            dialog = ShadowDialog.getLatestDialog();
            Sdk.await("the failure", () -> ResourceUtils.getString("m4399_ope_error_known").equals(ShadowToast.getTextOfLatestToast()), 5000);
        } finally {
            Sdk.server().route("/sdk/captcha/picture", picture);
        }
        // After the failure the picture can be tapped again, and the loading indicator is gone.
        assertTrue(view(dialog, "m4399_ope_bind_pic_view").isEnabled());
        assertEquals(View.GONE, view(dialog, "phone_bind_loading").getVisibility());
    }
}
