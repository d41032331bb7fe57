package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.LoginDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;
import demo.sdk.UtilPay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AccountControllerTest {
    /**
     * Each login result is recorded as "isSuccess result name", with null for the name when there
     * is no user.
     */
    private final List<String> heard = new ArrayList<>();
    private final OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean isSuccess, int result, User user) {
            heard.add(isSuccess + " " + result + " " + (user == null ? null : user.getName()));
        }
    };

    static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }

    /** Types into the login screen and taps sign-in, as a player would. */
    static void signIn(String account, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing login screen, so text is never typed into
        // another dialog.
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
        ((EditText) view(dialog, "m4399_ope_login_account")).setText(account);
        ((EditText) view(dialog, "m4399_ope_login_password")).setText(password);
        view(dialog, "m4399_ope_login_submit").performClick();
    }

    @Test
    public void loginSignsInOnTheServerAndTellsTheGame() {
        Sdk.startGame();
        UtilPay.instance.sdkDoLogin("");
        signIn("tank02", "wrong");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong password keeps the dialog open and shows the server's message.
        Sdk.await("refusal shown", () -> ((TextView) view(dialog, "m4399_ope_login_message")).getText().toString().equals("密码错误"), 5000);
        assertTrue(dialog.isShowing());

        signIn("tank02", "tank456");
        // The exact text the game script receives on success.
        Sdk.await("game told", () -> Sdk.jsCalls().contains("LP_LoginCallback {\"unionUserId\":\"20002\",\"result\":\"success\"}"), 5000);
        assertFalse(dialog.isShowing());
        OperateCenter center = OperateCenter.getInstance();
        assertTrue(center.isLogin());
        assertArrayEquals(new String[]{"tank02"}, center.getCacheAccounts());
        assertTrue(SdkEnvironment.getInstance().getBallView().getState() != null);

        // Logging in while already signed in answers at once with 20 and the current user; no
        // dialog is awaited.
        center.login(MainActivity.m_MainActivity, loginListener);
        assertEquals("true 20 tank02", heard.get(0));
        // Removing the only cached account leaves one empty string, not an empty array.
        assertTrue(center.removeCacheAccount("tank02"));
        assertEquals(0, center.getCacheAccounts()[0].length());
    }

    @Test
    public void leavingTheLoginScreenFailsTheLogin() {
        // With the SDK reset, login fails at once with -153 and no user, and the account cache is
        // null rather than empty.
        Sdk.reset();
        OperateCenter.getInstance().login(Robolectric.buildActivity(Activity.class).setup().get(), loginListener);
        assertEquals("false -153 null", heard.get(0));
        assertNull(OperateCenter.getInstance().getCacheAccounts());

        MainActivity activity = Sdk.startGame();
        UtilPay.instance.sdkDoLogin("");
        // Cancelling the bridge's login tells the script "failed". Cancelling a direct login
        // reports 18 with a user whose name is empty.
        ShadowDialog.getLatestDialog().cancel();
        Sdk.idleFor(10);
        assertTrue(Sdk.jsCalls().contains("LP_LoginCallback failed"));
        OperateCenter.getInstance().login(activity, loginListener);
        ShadowDialog.getLatestDialog().cancel();
        Sdk.idleFor(10);
        assertEquals("false 18 ", heard.get(1));
    }

    @Test
    public void anUnactivatedAccountIsSentToActivation() {
        MainActivity activity = Sdk.startGame();
        OperateCenter.getInstance().login(activity, loginListener);
        signIn("rookie", "rookie1");
        Sdk.await("signed in", () -> !heard.isEmpty(), 5000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), next.getComponent().getClassName());
        // An unactivated account opens the user centre with FRG_TYPE 3 instead of finishing
        // quietly.
        assertEquals(3, next.getIntExtra("FRG_TYPE", 0));
    }

    @Test
    public void currentAccountAndServerSerial() throws Exception {
        Sdk.startGameSignedIn("tank01");
        OperateCenter center = OperateCenter.getInstance();
        assertTrue(center.isLogin());
        assertEquals("20001", center.getCurrentAccount().getUid());
        center.setServer("s9");
        // The server given to setServer appears as SERVER_SERIAL in the device JSON.
        assertEquals("s9", new JSONObject(SdkEnvironment.getInstance().getDeviceJson()).getString("SERVER_SERIAL"));
    }

    @Test
    public void logoutAndSwitchReloadTheGame() {
        MainActivity activity = Sdk.startGameSignedIn("tank01");
        OperateCenter center = OperateCenter.getInstance();
        center.switchAccount(activity, loginListener);
        // Switching signs out at once, before the new sign-in.
        assertFalse(center.isLogin());
        signIn("tank02", "tank456");
        Sdk.await("switched", () -> Sdk.jsCalls().contains("RunJS window.reloadGame()"), 5000);
        // A switch reports 16.
        assertEquals("true 16 tank02", heard.get(0));
        assertEquals("tank02", center.getCurrentAccount().getName());

        center.logout();
        assertFalse(center.isLogin());
        // After logout the current account is still present but has an empty name.
        assertEquals("", center.getCurrentAccount().getName());
        // The game reloads once for the switch and once for the logout.
        assertEquals(2, Sdk.jsCalls().stream().filter("RunJS window.reloadGame()"::equals).count());
        center.login(activity, loginListener);
        // The login screen is prefilled with the last account.
        assertEquals("tank02", ((EditText) view(ShadowDialog.getLatestDialog(), "m4399_ope_login_account")).getText().toString());
    }

    @Test
    public void quitDialogOpensTheLinksAndQuits() {
        MainActivity activity = Sdk.startGame();
        final List<Boolean> quits = new ArrayList<>();
        OperateCenter.getInstance().shouldQuitGame(activity, quits::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QuitAlertDialog);
        view(dialog, "circle_view").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sdk.server().base() + "/pages/circle", web.getStringExtra("custom.web.url"));
        view(dialog, "m4399_ope_alert_negative").performClick();
        openQuitDialog(activity, quits).cancel();
        Sdk.idleFor(10);
        // Both the negative button and cancelling report false, and the game keeps running.
        assertEquals("[false, false]", quits.toString());

        // With an empty config the gift entry is hidden.
        SdkEnvironment.getInstance().getGameInfo().applyConfig(new JSONObject());
        dialog = openQuitDialog(activity, quits);
        assertEquals(View.GONE, view(dialog, "gift_view").getVisibility());
        UtilPay.instance.onExit(activity);
        view(ShadowDialog.getLatestDialog(), "m4399_ope_alert_positive").performClick();
        assertTrue(activity.isFinishing());
        // Quitting through the bridge finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static Dialog openQuitDialog(Activity activity, List<Boolean> quits) {
        OperateCenter.getInstance().shouldQuitGame(activity, quits::add);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forumLinksOpenTheConfiguredPages() {
        MainActivity activity = Sdk.startGame();
        OperateCenter center = OperateCenter.getInstance();
        center.showGameForum(activity);
        assertEquals(Sdk.server().base() + "/pages/forum", shadowOf(activity).getNextStartedActivity().getStringExtra("custom.web.url"));
        center.showGameCommentArea(activity);
        assertEquals(Sdk.server().base() + "/pages/comment", shadowOf(activity).getNextStartedActivity().getStringExtra("custom.web.url"));
        center.showGameCircleDetail(activity, 7);
        Intent topic = shadowOf(activity).getNextStartedActivity();
        CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class, topic).setup().get();
        WebView webView = page.findViewById(ResourceUtils.getId("m4399_ope_web_view"));
        // The topic id is sent as the id query parameter.
        assertEquals(Sdk.server().base() + "/pages/topic?id=7", shadowOf(webView).getLastLoadedUrl());
        page.findViewById(ResourceUtils.getId("m4399_ope_web_close")).performClick();
        assertTrue(page.isFinishing());
        // Closing the page finishes it without starting anything else.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
