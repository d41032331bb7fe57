package cn.m4399.operate.ui.widget.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.state.DockedState;
import cn.m4399.operate.ui.widget.ball.state.DraggingState;
import cn.m4399.operate.ui.widget.ball.state.HiddenState;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BallApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class BallManagerTest {
    private BallManager ball;

    /** Signs tank02 in with a kept session and waits for the ball and its first pop. */
    private MainActivity start() throws Exception {
        Sdk.server().api(BallApi.class).reset();
        MainActivity game = Sdk.startGameSignedIn("tank02");
        ball = SdkEnvironment.getInstance().getBallView();
        // Waits until the ball is attached and its close prompt is showing.
        Sdk.await("the ball and its close prompt", () -> view() != null && !pop("promptPopView").isClosed(), 5000);
        return game;
    }

    private AssistView view() {
        return (AssistView) Sdk.read(ball, "assistView");
    }

    private AssistPopView pop(String name) {
        return (AssistPopView) Sdk.read(ball, name);
    }

    static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    private void touch(int action, int x, int y) {
        // The event carries x and y exactly; both times are 0.
        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void drag(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The first 50 px move on each axis turns the touch into a drag before it moves to the
        // target.
        touch(MotionEvent.ACTION_MOVE, 60, 60);
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    /** The UI events (Stats.record) the server heard. */
    private static boolean recorded(int... events) {
        List<String> heard = new ArrayList<>();
        for (JSONObject stat : Sdk.server().state.statsOf("operate.event")) {
            heard.add(stat.optString("detail"));
        }
        for (int event : events) {
            // The detail is compared as exact JSON text, so spacing and key order must match.
            if (!heard.contains("{\"event\":" + event + "}")) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void ballDragsDocksOpensTheCentreAndClosesOnTheCloseArea() throws Exception {
        MainActivity game = start();
        int width = game.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) view().getLayoutParams();
        // The ball starts at the left edge.
        assertEquals(0, at.x);
        assertTrue(view().isAttachedToWindow());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_close_prompt"), text(pop("promptPopView"), "m4399_ope_pop_title"));

        drag(200, 150);
        assertTrue(Sdk.read(ball, "state") instanceof DraggingState);
        CloseAreaView closeArea = (CloseAreaView) Sdk.read(ball, "closeArea");
        assertEquals(View.VISIBLE, closeArea.getVisibility());
        // While dragging, the ball is centred under the finger: x = 200 - width / 2.
        assertEquals(200 - at.width / 2, at.x);
        touch(MotionEvent.ACTION_UP, 250, 150);
        assertTrue(Sdk.read(ball, "state") instanceof DockedState);
        // Released at x 250, the ball docks at the right edge: x = screen width - ball width.
        assertEquals(width - at.width, at.x);
        assertEquals(View.GONE, ((View) Sdk.read(ball, "closeArea")).getVisibility());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_clock_prompt"), text(pop("promptPopView"), "m4399_ope_pop_title"));

        // A tap opens the user centre with CLEAR_TOP and marks the VIP notice read.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        Intent centre = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(UserCenterActivity.class.getName(), centre.getComponent().getClassName());
        assertTrue((centre.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(SdkEnvironment.getInstance().getUserInfo().isVipNoticeRead());

        // Dropping on the centre of the close region selects the close area; release removes the
        // ball and shows the warning toast.
        Rect close = view().getPosition().getCloseRegion();
        drag(close.centerX(), close.centerY());
        assertTrue(((View) Sdk.read(ball, "closeArea")).isSelected());
        touch(MotionEvent.ACTION_UP, close.centerX(), close.centerY());
        assertNull(view());
        Sdk.idleFor(10);
        assertEquals(ResourceUtils.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
        // Stats reach the server asynchronously, so they are polled.
        Sdk.await("the drag, drop and click stats", () -> recorded(1, 2, 5), 5000);

        // A sign-in from another activity moves the ball to that activity and attaches a new view.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().login(other, (ok, code, user) -> { });
        assertEquals(other, ball.getActivity());
        assertNotNull(view());
    }

    @Test
    public void aDockedBallHidesAndATouchBringsItBackWithTheClockPromptOnce() throws Exception {
        start();
        // Idling just past 5 s lets the docked ball hide.
        Sdk.idleFor(5100);
        assertTrue(Sdk.read(ball, "state") instanceof HiddenState);
        // The pop is closed first, so the check below proves the touch reopened it with the clock
        // prompt.
        pop("promptPopView").close();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertTrue(Sdk.read(ball, "state") instanceof DockedState);
        assertFalse(pop("promptPopView").isClosed());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_clock_prompt"), text(pop("promptPopView"), "m4399_ope_pop_title"));
        // The record marks the restore prompt as shown, so it is shown only once.
        assertTrue(((ClockRecord) Sdk.read(ball, "clockRecord")).isRestorePromptShown());
    }

    @Test
    public void aPendingMessageAndTheAnnouncementPopUpAndOpenTheirPages() throws Exception {
        MainActivity game = start();
        // The badge and the prompt info arrive asynchronously.
        Sdk.await("the badge", () -> view().findViewById(ResourceUtils.getId("m4399_ope_ball_badge")).getVisibility() == View.VISIBLE
                && Sdk.read(ball, "promptInfo") != null, 5000);
        // The message pop is up only after two such intervals.
        Sdk.idleFor(5100);
        Sdk.idleFor(5100);
        AssistPopView msg = pop("msgPopView");
        assertFalse(msg.isClosed());
        // Hiding and showing the ball carries its pop along.
        ball.hide();
        assertEquals(View.GONE, msg.getVisibility());
        ball.show();
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_msg_prompt") + ResourceUtils.getString("m4399_ope_pop_click_look"),
                text(msg, "m4399_ope_pop_content"));
        // The next marker is shown because the announcement follows this message.
        assertEquals(View.VISIBLE, msg.findViewById(ResourceUtils.getId("m4399_ope_pop_next")).getVisibility());

        msg.performClick();
        Sdk.await("the message page", () -> shadowOf(game).peekNextStartedActivity() != null, 5000);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(2, page.getIntExtra("FRG_TYPE", 0));
        assertTrue(page.getStringExtra("MSG_URL").startsWith(Sdk.server().base() + "/sdk/message/page?"));

        // After another interval the same pop view holds the announcement; tapping it opens the
        // notice as a plain VIEW intent and closes the pop.
        Sdk.idleFor(5100);
        assertFalse(msg.isClosed());
        assertEquals("新版本公告", text(msg, "m4399_ope_pop_title"));
        msg.performClick();
        Intent notice = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals(Sdk.server().base() + "/pages/notice", notice.getDataString());
        assertTrue(msg.isClosed());
        Sdk.await("the message stats", () -> recorded(3, 4), 5000);
    }

    @Test
    public void theBackupMessagePageIsTakenWhenTheMainOneIsDown() throws Exception {
        MainActivity game = start();
        // The main message page is restored in finally so later tests see it up.
        Sdk.server().api(BallApi.class).setMessagePageDown(true);
        final List<String> links = new ArrayList<>();
        try {
            cn.m4399.operate.control.accountcenter.AccountCenterUtils.requestLink(game,
                    cn.m4399.operate.core.ApiUrls.MESSAGE_CENTER_ACTION, cn.m4399.operate.core.ApiUrls.MESSAGE_CENTER_PAGE,
                    (url, backup) -> links.add(url));
            Sdk.await("the link", () -> !links.isEmpty(), 5000);
        } finally {
            Sdk.server().api(BallApi.class).setMessagePageDown(false);
        }
        // With the main page down, requestLink hands back the backup page.
        assertTrue(links.get(0).startsWith(Sdk.server().base() + "/sdk/message/page/backup?"));
    }
}
