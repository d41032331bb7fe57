package cn.m4399.operate.ui.widget.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.AccountApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SMSCaptchaDialogTest {
    /**
     * Listener calls from every dialog opened in one test, in order; the test compares them as a
     * single string.
     */
    private final List<String> heard = new ArrayList<>();

    /** Asks the server for an SMS code twice, so it holds the second request for an image code. */
    private static String heldSmsRequest(String state) throws Exception {
        String requestId = "";
        // The first request only sends the SMS. The second is the one the server holds for an
        // image code, so the id is kept from the last reply.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection http = (HttpURLConnection) new URL(ApiUrls.SMS_CODE).openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("phone=13900000009&state=" + URLEncoder.encode(state, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            JSONObject reply = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // This is "" when a reply has no result object.
            requestId = reply.optJSONObject("result") == null ? "" : reply.getJSONObject("result").optString("request_id");
        }
        return requestId;
    }

    private SMSCaptchaDialog open(Activity activity, String requestId) {
        SMSCaptchaDialog dialog = new SMSCaptchaDialog(activity);
        dialog.setRequestId(requestId);
        dialog.setListener(new SMSCaptchaDialog.SmsCaptchaListener() {
            @Override
            public void onCancel() {
                heard.add("cancel");
            }

            @Override
            public void onConfirm() {
                heard.add("confirm");
            }
        });
        dialog.show();
        final View pic = view(dialog, "m4399_ope_sms_verify_pic_view");
        // Callers act only after the first picture has loaded, so the picture count they read
        // includes it.
        Sdk.await("the picture", () -> pic.getVisibility() == View.VISIBLE, 5000);
        return dialog;
    }

    private static View view(SMSCaptchaDialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }

    private static void confirm(SMSCaptchaDialog dialog, String code) {
        ((EditText) view(dialog, "m4399_ope_sms_verify_dialog_editor")).setText(code);
        view(dialog, "m4399_ope_sms_verify_dialog_confirm_btn").performClick();
    }

    private static int pictures() {
        return Collections.frequency(Sdk.server().log, "GET /sdk/captcha/picture");
    }

    @Test
    public void aWrongCodeReloadsAndARightOneConfirmsAndCloses() throws Exception {
        Activity game = Sdk.startGameSignedIn("tank02");
        String state = SdkEnvironment.getInstance().getUserInfo().getState();
        AccountApi api = Sdk.server().api(AccountApi.class);
        String requestId = heldSmsRequest(state);
        final SMSCaptchaDialog dialog = open(game, requestId);
        // This is the number of picture fetches so far. Later waits count fetches relative to it,
        // because earlier requests are in the same server log.
        final int shown = pictures();

        confirm(dialog, "abcd");
        final View error = view(dialog, "m4399_ope_sms_verify_err_text");
        // A wrong code must cost exactly one new picture fetch, and the editor must be emptied.
        Sdk.await("a new picture after the wrong code", () -> pictures() == shown + 1
                && view(dialog, "m4399_ope_sms_verify_pic_view").getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("图片验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) view(dialog, "m4399_ope_sms_verify_dialog_editor")).getText().toString());

        view(dialog, "m4399_ope_sms_verify_pic_view").performClick();
        Sdk.await("a picture on tap", () -> pictures() == shown + 2
                && view(dialog, "m4399_ope_sms_verify_pic_view").getVisibility() == View.VISIBLE, 5000);
        confirm(dialog, api.pictureCode(state));
        Sdk.await("the dialog to close", () -> !dialog.isShowing(), 5000);
        assertEquals("[confirm]", heard.toString());

        // the request is used up: a right code now is an error that closes without telling the listener
        final SMSCaptchaDialog again = open(game, requestId);
        confirm(again, api.pictureCode(state));
        Sdk.await("the dialog to close", () -> !again.isShowing(), 5000);
        assertEquals("请求已失效，请重新获取短信验证码", ShadowToast.getTextOfLatestToast());
        assertEquals("[confirm]", heard.toString());

        // Cancelling never reaches the server, so any request id will do.
        SMSCaptchaDialog cancelled = open(game, "any");
        view(cancelled, "m4399_ope_sms_verify_dialog_cancel_btn").performClick();
        assertFalse(cancelled.isShowing());
        assertEquals("[confirm, cancel]", heard.toString());
    }
}
