package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;
import demo.sdk.UtilPay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PayApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class RechargeManagerTest {

    static RechargeActivity openedScreen(MainActivity game) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it polled. Robolectric only
        // records the start, so the screen is built from that intent.
        Sdk.await("the recharge screen", () -> (next[0] = shadowOf(game).getNextStartedActivity()) != null, 10000);
        return Robolectric.buildActivity(RechargeActivity.class, next[0]).setup().get();
    }

    /** The game recharges; once the screen is open and the youbi balance known, the player pays with channel id. */
    public static RechargeActivity payOn(MainActivity game, int yuan, int id) {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the default SmsManager outlives a test
        // Each order id is unique so the server never sees a repeat; the result callback is
        // ignored.
        OperateCenter.getInstance().recharge(game, yuan, "m" + System.nanoTime(), "金币", (ok, code, msg) -> { });
        return pay(openedScreen(game), id);
    }

    @SuppressWarnings("unchecked")
    static RechargeActivity pay(RechargeActivity screen, int id) {
        // "UninquiryYoubi" means the balance has not been fetched yet. Paying before then would
        // run the youbi channel without a known balance.
        Sdk.await("the youbi balance", () -> !"UninquiryYoubi".equals(YoubiPayImpl.getBalance()), 5000);
        List<PayChannel> channels = (List<PayChannel>) Sdk.read(screen, "channels");
        ListView list = (ListView) screen.findViewById(ResourceUtils.getId("m4399_rec_channel_list"));
        // Only the row whose channel id matches is checked. If none matches, no row is checked.
        for (int i = 0; i < channels.size(); i++) {
            list.setItemChecked(i, channels.get(i).getId() == id);
        }
        screen.findViewById(ResourceUtils.getId("m4399_rec_pay")).performClick();
        return screen;
    }

    public static PayResult awaitResult(RechargeActivity screen) {
        Sdk.await("the pay result", () -> Sdk.read(screen, "result") != null, 10000);
        return (PayResult) Sdk.read(screen, "result");
    }

    @SuppressWarnings("unchecked")
    static int checkedChannel(RechargeActivity screen) {
        ListView list = (ListView) screen.findViewById(ResourceUtils.getId("m4399_rec_channel_list"));
        // At least one row must be checked; with none, the position is -1 and get() throws.
        return ((List<PayChannel>) Sdk.read(screen, "channels")).get(list.getCheckedItemPosition()).getId();
    }

    @Test
    public void theGamesPayOpensTheScreenOnTheDefaultChannelAndHearsTheCancelOrTheYoubiPay() {
        // The youbi is credited before sign-in, so the balance the screen fetches already includes
        // it.
        Sdk.server().api(PayApi.class).creditYoubi("20002", 6);
        MainActivity game = Sdk.startGameSignedIn("tank02");
        UtilPay.getInstance(game).doPay(game, 600, "g" + System.nanoTime(), "auth", "60钻石", "item1", "role1", "s1");
        RechargeActivity screen = openedScreen(game);

        assertEquals(19, ((ListView) screen.findViewById(ResourceUtils.getId("m4399_rec_channel_list"))).getCount());
        // With no saved last channel, channel 67 is checked by default.
        assertEquals(67, checkedChannel(screen));
        assertEquals("支付金额：6元", ((TextView) screen.findViewById(ResourceUtils.getId("m4399_rec_amount"))).getText().toString());
        String balance = String.valueOf(Sdk.server().api(PayApi.class).youbi("20002"));
        // The screen must show the same balance the server holds.
        Sdk.await("the youbi balance", () -> balance.equals(YoubiPayImpl.getBalance()), 5000);

        screen.onBackPressed();
        // Backing out with no result reports a failed top-up to the page script.
        assertEquals(List.of("LP_onCZCallback failed"), Sdk.jsCalls());

        UtilPay.getInstance(game).doPay(game, 600, "g" + System.nanoTime(), "auth", "60钻石", "item1", "role1", "s1");
        // Channel 0 is youbi, paid from the balance credited above.
        screen = pay(openedScreen(game), 0);
        assertEquals(PayResult.SUCCESS, awaitResult(screen).getCode());
        screen.onBackPressed();
        assertEquals(List.of("LP_onCZCallback failed", "LP_onCZCallback success"), Sdk.jsCalls());
    }

    @Test
    public void aRefusedOrderOrNoNetworkOnlyShowsTheToast() {
        MainActivity game = Sdk.startGameSignedIn("tank02");
        String order = "g" + System.nanoTime();
        UtilPay.getInstance(game).doPay(game, 600, order, "auth", "60钻石", "item1", "role1", "s1");
        openedScreen(game);
        // The same order id again is refused with a toast, and no second screen opens.
        UtilPay.getInstance(game).doPay(game, 600, order, "auth", "60钻石", "item1", "role1", "s1");
        Sdk.await("the refusal", () -> "订单创建失败，请重新支付。".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // With no active network the pay stops at a toast, before any screen starts.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UtilPay.getInstance(game).doPay(game, 600, "g" + System.nanoTime(), "auth", "60钻石", "item1", "role1", "s1");
        Sdk.await("the network toast", () -> "网络连接失败，请检查网络后重新支付。".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anAmountBelowTheServersMinimumFails() {
        MainActivity game = Sdk.startGameSignedIn("tank02");
        List<Integer> codes = new ArrayList<>();
        OperateCenter.getInstance().recharge(game, 0, "m" + System.nanoTime(), "金币", (ok, code, msg) -> codes.add(code));
        Sdk.await("the answer", () -> !codes.isEmpty(), 5000);
        // A 0-yuan amount is answered with code 3008, and no screen opens.
        assertEquals(List.of(3008), codes);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theExcessSettingDecidesWhetherTheLastChannelTakesTheAmount() {
        MainActivity game = Sdk.startGameSignedIn("tank02");
        // Last time the player paid on channel 76. The first recharge still checks 67; only after
        // excess is supported does 76 become the default.
        game.getSharedPreferences("m4399_rec_log", Context.MODE_PRIVATE).edit().putInt("last_pay_id", 76).commit();
        OperateCenter.getInstance().recharge(game, 1000, "m" + System.nanoTime(), "金币", (ok, code, msg) -> { });
        assertEquals(67, checkedChannel(openedScreen(game)));

        OperateCenter.getInstance().setSupportExcess(true);
        OperateCenter.getInstance().recharge(game, 1000, "m" + System.nanoTime(), "金币", (ok, code, msg) -> { });
        assertEquals(76, checkedChannel(openedScreen(game)));
    }
}
