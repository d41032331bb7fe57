package cn.m4399.recharge.control.payimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PayApi;
import testutil.Sdk;

import static cn.m4399.recharge.RechargeManagerTest.awaitResult;
import static cn.m4399.recharge.RechargeManagerTest.payOn;

@RunWith(RobolectricTestRunner.class)
public class YoubiPayImplTest {

    @Test
    public void enoughYoubiExchangesTheAmountAndTheSameOrderAgainIsARepeat() throws Exception {
        PayApi api = Sdk.server().api(PayApi.class);
        // Crediting before sign-in lets the screen fetch a balance of at least 6.
        api.creditYoubi("20002", 20);
        MainActivity game = Sdk.startGameSignedIn("tank02");
        // The baseline is read after sign-in, so only this pay's debit is measured.
        int before = api.youbi("20002");
        RechargeActivity screen = payOn(game, 6, 0);
        PayResult result = awaitResult(screen);
        assertEquals(PayResult.SUCCESS, result.getCode());
        assertEquals("paid", api.order(result.getOrder()).getString("state"));
        assertEquals(before - 6, api.youbi("20002"));

        // The same screen resends the same order, which must come back as REPEAT_MARK with no
        // second debit.
        screen.findViewById(ResourceUtils.getId("m4399_rec_pay")).performClick();
        Sdk.await("the repeat", () -> ((PayResult) Sdk.read(screen, "result")).getCode() == PayResult.REPEAT_MARK, 5000);
        assertEquals(before - 6, api.youbi("20002"));
    }

    @Test
    public void tooLittleYoubiShowsTheToastAndPaysNothing() {
        Sdk.server().api(PayApi.class).creditYoubi("20001", 20);
        MainActivity game = Sdk.startGameSignedIn("tank01");
        // 30 yuan is more than the 20 credited, so the toast is already shown when payOn returns.
        RechargeActivity screen = payOn(game, 30, 0);
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());
        // Idling shows that no result arrives later either.
        Sdk.idleFor(300);
        assertNull(Sdk.read(screen, "result"));
        assertEquals(20, Sdk.server().api(PayApi.class).youbi("20001"));
    }
}
