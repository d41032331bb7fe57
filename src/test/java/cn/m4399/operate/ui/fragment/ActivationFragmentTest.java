package cn.m4399.operate.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ActivationFragmentTest {
    private ActivityController<UserCenterActivity> host;

    /** Signs rookie (not activated) in and opens the activation screen the way sign-in does. */
    private View openActivation() {
        MainActivity game = Sdk.startGameSignedIn("rookie");
        // Before activation there is no ball, and the first test checks that it appears only
        // afterwards.
        assertNull(Sdk.read(SdkEnvironment.getInstance().getBallView(), "assistView"));
        host = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 3)).setup();
        // get(0) assumes the activity holds exactly one fragment.
        return host.get().getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static View find(View root, String id) {
        return root.findViewById(ResourceUtils.getId(id));
    }

    /** The activation-code page of the signed-in user, as the web view would load it. */
    private static String codePage() throws Exception {
        // The state is URI-encoded because it is sent as a query value. The shadow web view
        // records URLs without fetching them, so the page is read over the network here instead.
        try (InputStream in = new URL(ApiUrls.ACTIVATION_CODE_PAGE + "?state="
                + Uri.encode(SdkEnvironment.getInstance().getUserInfo().getState())).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void submit(View screen, String code, String toast) {
        ((EditText) find(screen, "activation_code_edit")).setText(code);
        find(screen, "activation_sure").performClick();
        // Polls for up to 5000 ms until the latest toast is exactly the expected text.
        Sdk.await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aCodeFromItsPageActivatesTheAccountAndTheBallAppears() throws Exception {
        JSONObject rookie = Sdk.server().state.accounts.get("rookie");
        // Server account state is shared between tests, so both flags are reset in the finally
        // block.
        rookie.put("id_checked", true);
        try {
            View screen = openActivation();
            submit(screen, "WRONG1", "激活码不正确，请重新输入");
            // A wrong code keeps the screen open.
            assertTrue(!host.get().isFinishing());

            find(screen, "activation_go_code_wap").performClick();
            ShadowActivity.IntentForResult forResult = shadowOf(host.get()).getNextStartedActivityForResult();
            assertEquals(GetActivationCodeActivity.class.getName(), forResult.intent.getComponent().getClassName());
            GetActivationCodeActivity codes = Robolectric.buildActivity(GetActivationCodeActivity.class, forResult.intent).setup().get();
            WebView web = (WebView) ((ViewGroup) codes.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ApiUrls.ACTIVATION_CODE_PAGE + "?state="));
            // Group 1 is the whole link and group 2 is the code after qrCode=.
            Matcher link = Pattern.compile("href=\"([^\"]+qrCode=(\\w+))\"").matcher(codePage());
            assertTrue(link.find());
            // Returning true means the client handled the link itself instead of loading it; that
            // also sets RESULT_OK on the code activity.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
            assertEquals(Activity.RESULT_OK, shadowOf(codes).getResultCode());
            // Robolectric does not deliver results on its own, so the code activity's result
            // intent is handed to the host here.
            shadowOf(host.get()).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
            assertEquals(link.group(2), ((EditText) find(screen, "activation_code_edit")).getText().toString());
            ClipboardManager clipboard = (ClipboardManager) host.get().getSystemService(Context.CLIPBOARD_SERVICE);
            // The code is both typed into the field and copied to the clipboard.
            assertEquals(link.group(2), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            submit(screen, link.group(2), "激活成功");
            assertTrue(host.get().isFinishing());
            assertTrue(SdkEnvironment.getInstance().getUserInfo().isActivated());
            // The ball is checked only after the host is destroyed.
            host.destroy();
            assertTrue(Sdk.read(SdkEnvironment.getInstance().getBallView(), "assistView") != null);
        } finally {
            rookie.put("id_checked", false).put("activated", false);
        }
    }

    @Test
    public void aVipStateOfTwoStartsTheIdentityCheck() throws Exception {
        JSONObject rookie = Sdk.server().state.accounts.get("rookie");
        try {
            View screen = openActivation();
            // This is set after sign-in, so vip state 2 can only reach the client through the
            // activation reply.
            rookie.put("vip_state", 2);
            // Only the code is needed here, not the whole link.
            Matcher code = Pattern.compile("qrCode=(\\w+)").matcher(codePage());
            assertTrue(code.find());
            submit(screen, code.group(1), "激活成功");
            assertEquals(2, SdkEnvironment.getInstance().getUserInfo().getVipState());
            assertTrue(ShadowDialog.getLatestDialog() instanceof NameAuthenticationDialog);
        } finally {
            rookie.put("vip_state", 0).put("activated", false);
        }
    }
}
