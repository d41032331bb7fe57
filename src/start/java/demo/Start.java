package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.widget.LoginDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.recharge.control.payimpl.webpay.NormalPayWebDialog;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.sdk.LogActivity;
import demo.sdk.UtilPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import testutil.Sdk;

/**
 * The start (README "Start"): the stand-in server, then the app from its launcher through the SDK's
 * init; then the game script's part (login, pay, quit through UtilPay) with the SDK's screens
 * answered as a player would, printing each step and what the game receives, saving a PNG of each
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {
    /**
     * The PNGs go in a "start" folder next to the resource APK named in the test config.
     */
    private static final File OUT = new File(new File(Sdk.testConfig("android_resource_apk")).getParentFile(), "start");

    @Test
    public void start() throws Exception {
        step("stand-in server at " + Sdk.server().base());
        LogActivity splash = Robolectric.buildActivity(LogActivity.class).setup().get();
        step("splash demo.sdk.LogActivity shown: " + save(splash, "1-splash"));
        // Lets 1500 ms of scheduled work run so the splash has launched its next screen before the
        // next line reads it.
        Sdk.idleFor(1500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        step("splash opens " + next.getComponent().getClassName() + (splash.isFinishing() ? " and closes" : ""));
        MainActivity game = Sdk.startGame();
        SdkEnvironment env = SdkEnvironment.getInstance();
        step("SDK init finished: " + env.getGameInfo() + " on " + env.getDeviceInfo());
        step("the server was asked: " + Sdk.server().log);
        step("the game received so far: " + Sdk.jsCalls());
        step("game screen: " + save(game, "2-game"));

        UtilPay bridge = UtilPay.getInstance(game);
        step("the script calls sdkDoLogin");
        bridge.sdkDoLogin("");
        Dialog login = dialog(LoginDialog.class);
        step("login screen: " + save(login, "3-login") + "; the player signs in as tank01");
        ((EditText) view(login, "m4399_ope_login_account")).setText("tank01");
        ((EditText) view(login, "m4399_ope_login_password")).setText("tank123");
        view(login, "m4399_ope_login_submit").performClick();
        received(1);

        // The order id comes from the clock so that each run sends a fresh order.
        String order = "tank-" + System.currentTimeMillis();
        step("the script calls doPay: 600 fen, order " + order);
        // 600 fen is 6.00 yuan.
        bridge.doPay(game, 600, order, "auth", "60钻石", "item1", "role1", "s1");
        // A one-element array because the lambda can only capture effectively final locals, yet it
        // must hand back the intent it found.
        Intent[] started = new Intent[1];
        Sdk.await("the recharge screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null, 10000);
        // Robolectric records started activities without running them, so the test builds the
        // recharge screen from the intent the game tried to start.
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup().get();
        step("recharge screen: " + save(recharge, "4-recharge") + "; the player picks web pay (76)");
        ListView list = (ListView) recharge.findViewById(ResourceUtils.getId("m4399_rec_channel_list"));
        // The channel list, in the same order as the list rows, so row i is channel i.
        @SuppressWarnings("unchecked")
        List<PayChannel> channels = (List<PayChannel>) Sdk.read(recharge, "channels");
        // Checks only the row for channel 76 and unchecks the rest, so the pay button sees exactly
        // one choice.
        for (int i = 0; i < channels.size(); i++) {
            list.setItemChecked(i, channels.get(i).getId() == 76);
        }
        recharge.findViewById(ResourceUtils.getId("m4399_rec_pay")).performClick();
        Sdk.await("the pay page", () -> recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null, 10000);
        NormalPayWebDialog page = (NormalPayWebDialog) recharge.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
        WebView web = (WebView) page.getView().findViewById(ResourceUtils.getId("m4399_rec_pay_web_view"));
        step("pay page " + shadowOf(web).getLastLoadedUrl() + ": " + save(page.getDialog(), "5-pay-page")
                + "; the player taps pay on it");
        // The page's pay action (the web view can't run it here): its redirect goes to the web view.
        HttpURLConnection pay = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&submit=1").openConnection();
        // Redirects are not followed, so the Location header can be handed to the web view's
        // client as a navigation.
        pay.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay.getHeaderField("Location"));
        TextView result = (TextView) recharge.findViewById(ResourceUtils.getId("m4399_rec_result"));
        Sdk.await("the pay result", () -> result.getText().length() > 0, 10000);
        step("pay result \"" + result.getText() + "\": " + save(recharge, "6-pay-result") + "; the player closes it");
        recharge.onBackPressed();
        // The count is cumulative: one callback after login, and the second after pay.
        received(2);

        step("the script calls onExit");
        bridge.onExit(game);
        Dialog quit = dialog(QuitAlertDialog.class);
        step("quit dialog: " + save(quit, "7-quit") + "; the player quits");
        view(quit, "m4399_ope_alert_positive").performClick();
        Sdk.idleFor(100);
        step("the game " + (game.isFinishing() ? "finishes" : "keeps running") + "; the SDK is torn down");
    }

    /** Waits until the game script has received count calls (the engine stand-in prints each). */
    static void received(int count) {
        // count is a total across the whole run, not a count of new calls.
        Sdk.await("the game's callback", () -> Sdk.jsCalls().size() >= count, 10000);
    }

    static Dialog dialog(Class<? extends Dialog> type) {
        // Dialogs appear asynchronously, so this waits until the latest one shown has the wanted
        // type.
        Sdk.await(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()), 10000);
        return ShadowDialog.getLatestDialog();
    }

    static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }

    static void step(String text) {
        System.out.println("[start] " + text);
    }

    static String save(Activity activity, String name) throws Exception {
        return save(activity.getWindow().getDecorView(), name, true);
    }

    static String save(Dialog dialog, String name) throws Exception {
        return save(dialog.getWindow().getDecorView(), name, false);
    }

    /** Draws a window (full screen, or at its own size) into a PNG under the build directory; answers its path. */
    static String save(View view, String name, boolean fullScreen) throws Exception {
        // The configured xhdpi 360x640 dp screen gives 720x1280 px.
        int w = view.getResources().getDisplayMetrics().widthPixels;
        int h = view.getResources().getDisplayMetrics().heightPixels;
        // Activities are measured at exactly the screen size, while dialogs are measured AT_MOST
        // so they keep their own size.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, fullScreen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, fullScreen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        w = view.getMeasuredWidth();
        h = view.getMeasuredHeight();
        // A view must be laid out before it draws; without this it draws into zero bounds.
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
