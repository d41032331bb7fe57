/*
 * Runs the floating assistant ball shown over a game activity, together with its close area and
 * three pop bubbles: a clock prompt, a message or announcement bubble, and a coupon countdown
 * bubble. The lifecycle goes create, then setupViews, which attaches the ball. When the attach
 * finishes, onAssistFinish starts a coupon fetch, a login check and a user status query. The login
 * check reports back through onResult, which may open the message bubble. Touches from
 * TouchDetector go to handleEvent, which moves the ball through BallState transitions and handles
 * drags, docking and drop-to-close. Only one bubble is open at a time; closing one leads to the
 * next (clock prompt, then coupons, then messages). Each open bubble auto-closes after 5 seconds
 * through tasks on delayHandler.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.AccountCenterUtils;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.LoginChecker;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.core.Stats;
import cn.m4399.operate.core.StatsReporter;
import cn.m4399.operate.model.Announcement;
import cn.m4399.operate.model.LoginSession;
import cn.m4399.operate.notice.ConfigGuard;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.TouchDetector.TouchEvent;
import cn.m4399.operate.ui.widget.ball.state.BallState;
import cn.m4399.operate.ui.widget.ball.state.DockedState;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BallManager implements LoginChecker.LoginCallback, TouchDetector.TouchStateHandler {

    /**
     * Current ball state. handleEvent replaces it when a transition is accepted, and
     * resetBallState sets it back to a fresh DockedState.
     */
    private BallState state;
    private AssistView assistView;
    private CloseAreaView closeArea;
    /**
     * Three bubbles inflated from the same layout: promptPopView for clock prompts, msgPopView for
     * messages and announcements, and delayPopView for coupons. resetPops sets all three to null,
     * so every helper null-checks them.
     */
    private AssistPopView promptPopView;
    private AssistPopView msgPopView;
    private AssistPopView delayPopView;

    /**
     * mHandler is bound to states and the detector and is emptied on every touch event. The bubble
     * auto-close tasks are kept on the separate delayHandler, so clearing mHandler does not cancel
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler delayHandler = new Handler(Looper.getMainLooper());

    private Activity mActivity;
    /**
     * Lets an announcement swapped into an open message bubble outlive the earlier timer. Example:
     * the notice is shown at 0 s with a close at 5 s; Next is tapped at 2 s and a second close is
     * posted for 7 s. At 5 s the first run sees the flag, skips closing and clears it. At 7 s the
     * second run closes the bubble.
     */
    private boolean pendingClose;
    /**
     * Set by onResult and consumed once by showMsgPop, which shows the message notice and then
     * clears it.
     */
    private boolean hasPendingPrompt;
    /**
     * Set when a drop onto the close area has destroyed the views, so handleEvent does not run a
     * transition on the now null assistView. setupViews clears it.
     */
    private boolean closedByDrop = false;
    /**
     * Limits the coupon bubble to one showing per successful coupon fetch; onAssistFinish resets
     * it when the fetch succeeds.
     */
    private boolean delayPopShown = false;

    /**
     * Remembers which one-time prompts (close, drop, restore) have been shown. It is created again
     * for the current uid in each setupViews.
     */
    private ClockRecord clockRecord; // with user id bound
    /**
     * Announcement from the login check. Every path that closes, dismisses or clicks the
     * announcement bubble clears it, so it is not shown twice.
     */
    private Announcement promptInfo;
    private LoginChecker loginChecker;

    /**
     * Listener used while msgPopView shows an announcement. A content click opens the announcement
     * URL before promptInfo is cleared, because openPromptUrl reads it.
     */
    private AssistPopView.PopViewListener customContentListener
            = new AssistPopView.PopViewListener() {

        @Override
        public void onClose() {
            promptInfo = null;
            msgPopView.close();
        }

        @Override
        public void onContentClick() {
            Stats.record(4);
            openPromptUrl();
            promptInfo = null;
            msgPopView.close();
        }

        @Override
        public void onDismiss() {
            promptInfo = null;
        }

        @Override
        public void onNext() {
        }
    };

    Runnable autoHidePopTask = new Runnable() {
        @Override
        public void run() {
            if (!pendingClose) {
                msgPopView.close();
            }
            pendingClose = false;
        }
    };

    /**
     * Listener for the message notice. Next swaps the announcement into the same bubble. A content
     * click opens the message center. Dismissing the bubble calls showMsgPop again, so an
     * announcement left in promptInfo is shown next.
     */
    private AssistPopView.PopViewListener promptListener
            = new AssistPopView.PopViewListener() {

        @Override
        public void onClose() {
            msgPopView.close();
        }

        @Override
        public void onNext() {
            showCustomContent();
        }

        @Override
        public void onContentClick() {
            Stats.record(3);
            updateBadge();
            // With no announcement waiting the bubble closes. Otherwise it stays open, and both
            // the ball icon and the bubble switch to the docked look.
            if (promptInfo == null) {
                msgPopView.close();
            } else {
                assistView.cancelAnimation();
                assistView.setIcon(new DockedState().getIcon());
                msgPopView.updateState(new DockedState());
            }
            openCenterFromNotice();
        }

        @Override
        public void onDismiss() {
            showMsgPop();
        }
    };

    /**
     * Listener for the coupon bubble. A content click opens the user center with FRG_TYPE 1.
     * Dismissing it calls showMsgPop, so a message held back while coupons were shown appears
     * next.
     */
    private AssistPopView.PopViewListener delayListener
            = new AssistPopView.PopViewListener() {

        @Override
        public void onClose() {
            delayPopView.close();
        }

        @Override
        public void onNext() {

        }

        @Override
        public void onContentClick() {
            Intent intent = new Intent(mActivity, UserCenterActivity.class);
            intent.putExtra("FRG_TYPE", 1);
            mActivity.startActivity(intent);
            delayPopView.close();
        }

        @Override
        public void onDismiss() {
            showMsgPop();
        }
    };

    /**
     * Listener for the clock prompt. Only close does anything; dismissing it leads on to the
     * coupon bubble.
     */
    private AssistPopView.PopViewListener promptCloseListener
            = new AssistPopView.PopViewListener() {

        @Override
        public void onClose() {
            promptPopView.close();
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onContentClick() {

        }

        @Override
        public void onDismiss() {
            showDelayPop();
        }
    };

    /**
     * Posted 5000 ms after the coupon or clock bubble is shown, to close it.
     */
    Runnable hideDelayPopTask = new Runnable() {
        @Override
        public void run() {
            delayPopView.close();
        }
    };

    Runnable hidePromptPopTask = new Runnable() {
        @Override
        public void run() {
            promptPopView.close();
        }
    };

    public BallManager(Activity activity) {
        mActivity = activity;
    }

    public BallState getState() {
        return state;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Only swaps the reference. Views already attached stay on the window of the previous activity
     * until create or destroy runs.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reuses views that already exist (after hide or an activity switch) by rebuilding the close
     * area and showing them again. Otherwise it builds the views only when the ball is allowed and
     * the user is ready.
     */
    public void create() {
        // 判断是否已经存在窗口，有则直接显示
        if (assistView != null) {
            rebuildCloseArea();
            show();
            return;
        }

        if (!canShowBall(mActivity)) {
            Logger.e("isContextAndConfigPermit is false,can't create");
            return;
        }

        if (!isUserReady()) {
            Logger.d("isUserReady is false,can't create");
            return;
        }

        setupViews();
    }

    /**
     * The user must be id-checked and activated, and not banned. Example: vip state 2 with exit
     * disabled counts as banned and gives false, even for an id-checked, activated user.
     */
    private boolean isUserReady() {
        final boolean isAntiAddiction =
                SdkEnvironment.getInstance().getUserInfo().getVipState() == 2;
        boolean banned =
                isAntiAddiction && !SdkEnvironment.getInstance().isExitEnabled();
        final boolean idChecked =
                SdkEnvironment.getInstance().getUserInfo().isIdChecked();
        final boolean activated =
                SdkEnvironment.getInstance().getUserInfo().isActivated();

        return idChecked && activated && !banned;
    }

    /**
     * Rebuilds everything except an already inflated close area. The flags, the LoginChecker and
     * the ClockRecord are new on each call, so one-time prompts start over for the current uid.
     */
    private void setupViews() {
        hasPendingPrompt = false;
        closedByDrop = false;
        pendingClose = false;

        loginChecker = new LoginChecker();
        final String uid = SdkEnvironment.getInstance().getUserInfo().getUid();
        clockRecord = new ClockRecord(uid);

        if (closeArea == null) {
            closeArea = (CloseAreaView) LayoutInflater
                    .from(mActivity).inflate(ResourceUtils
                            .getLayoutId("m4399_ope_ball_close_area_view"), null);
        }

        assistView = (AssistView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_assist_view"), null);

        promptPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        msgPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        delayPopView = (AssistPopView) LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);

        // The detector is bound to this manager before attach, so touches reach handleEvent as
        // soon as the ball is on screen.
        TouchDetector detector = new TouchDetector();
        detector.bind(this, mHandler);

        if (mActivity == null || mActivity.isFinishing()) {
            Logger.e("activity is null or finished,can not create for activity invalid");
            return;
        }
        try {

            // The close area is rebuilt first because attach takes its position.
            rebuildCloseArea();
            assistView.attach(mActivity, detector, closeArea.getPosition(),
                    new AssistView.AssistFinishListener() {
                        @Override
                        public void onFinish() {
                            onAssistFinish();
                        }
                    });

            resetBallState();
            updateBadge();
        } catch (Exception e) {

            // 添加弹出窗口上报
            JSONObject params = new JSONObject();
            try {
                params.put("params", mActivity.getClass().getSimpleName());
                RequestParams m4399Params = new RequestParams();
                m4399Params.put("stacktrack", e.toString());
                params.put("response", m4399Params.toString());
                StatsReporter.report("operate.popwindow.create", params);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            Logger.e("WARNING: create AssistFSM error for: %s", e.getMessage());
            return;
        }
    }

    /**
     * Puts the ball back to docked: a fresh DockedState with its icon, no running animation, bound
     * to this manager and mHandler, and the docked style applied.
     */
    private void resetBallState() {
        state = new DockedState();
        assistView.setIcon(state.getIcon());
        assistView.cancelAnimation();
        ((BallStateListener) state).bind(this, mHandler);
        assistView.applyStyle(state.getStyle());
    }

    /**
     * Called once the ball has finished attaching. The close prompt shows at most once per
     * ClockRecord. While it is open, showDelayPop returns early; the coupon bubble then appears
     * through promptCloseListener.onDismiss.
     */
    private void onAssistFinish() {
        if (clockRecord.needClosePrompt()) {
            clockRecord.markClosePromptShown();
            showClockPrompt(ResourceUtils.getString("m4399_ope_pop_close_prompt"),
                    ResourceUtils.getString("m4399_ope_pop_close_prompt_content"));
        }

        SdkEnvironment.getInstance().getControlHelper()
                .fetchCoupons(new ResultCallback() {

                    @Override
                    public void onResult(ApiResult apiResult) {
                        // The login check runs whether or not the coupon fetch succeeded. Only a
                        // success resets delayPopShown and tries the coupon bubble.
                        loginChecker.check(BallManager.this);

                        if (apiResult.isSuccess()) {
                            delayPopShown = false;
                            showDelayPop();
                        }

                    }
                });

        loginChecker.queryUserStatus(new ResultCallback() {

            @Override
            public void onResult(ApiResult result) {
                // The view is checked again because destroy may have run before this asynchronous
                // result arrived.
                if (result.isSuccess() && assistView != null) {
                    assistView.showBadge();
                }
            }
        });

    }

    /**
     * Computes the next state and handles clicks against the old state. It then empties mHandler
     * and binds the new state. Drag and drop side effects and the animated transition run only
     * when the state really changes. The return value tells TouchDetector whether the event was
     * accepted; for Touch and LongPress, a false result lets it report a Click on release.
     */
    @Override
    public boolean handleEvent(TouchEvent event) {
        final BallState newState = state.nextState(event);
        Logger.d("mCurrentState=" + state.getClass() + ",newState=" + newState.getClass());
        onClickEvent(event);

        mHandler.removeCallbacksAndMessages(null);

        // After destroy the views are null, so every later event is rejected here.
        if (assistView == null || closeArea == null) {
            Logger.d("accept mAssistView has been destroy");
            return false;
        }

        if (newState instanceof BallStateListener) {
            ((BallStateListener) newState).bind(this, mHandler);
        }

        // NOTE: We should update ui, while state of FSM changed really.
        final boolean changed = !newState.equals(state);
        if (changed) {
            onDragEvent(event);
        }

        if (!closedByDrop && changed) {
            // When the animation ends, every bubble that is still open is restyled to the new
            // state, so its placement matches the ball.
            state.transitTo(assistView, newState, new BallState.TransitionCallback() {
                @Override
                public void onTransitionEnd() {
                    if (!promptPopView.isClosed()) {
                        promptPopView.updateState(newState);
                    }
                    if (!msgPopView.isClosed()) {
                        msgPopView.updateState(newState);
                    }
                    if (!delayPopView.isClosed()) {
                        delayPopView.updateState(newState);
                    }
                }
            });
            state = newState;
        }

        if (changed) {
            state = newState;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }

        return changed;
    }

    /**
     * Only the message bubble is resynced; restore and restart call this after resetting to
     * docked.
     */
    private void syncPopState() {
        msgPopView.updateState(state);
    }

    private void closeAllPops() {
        promptPopView.close();
        msgPopView.close();
        delayPopView.close();
    }

    /**
     * Drag closes every bubble, shows the close area, highlights it while the pointer is inside
     * its region and moves the ball. Drop hides the close area by rebuilding it. Then it either
     * destroys the ball when dropped inside the region, or docks the ball and shows the next
     * prompt.
     */
    private void onDragEvent(TouchEvent event) {
        // The close region comes from the ball position captured before this event moves it.
        AssistPosition p = assistView.getPosition();

        if (event == TouchDetector.TouchEvent.Drag) {
            Stats.record(1);
            closeAllPops();
            showCloseArea();

            if (p.getCloseRegion().contains(event.getX(), event.getY())) {
                closeArea.highlight();
            } else {
                closeArea.unhighlight();
            }

            assistView.moveTo(event.getX(), event.getY());
        } else if (event == TouchDetector.TouchEvent.Drop) {

            rebuildCloseArea();

            if (p.getCloseRegion().contains(event.getX(), event.getY())) {
                Stats.record(2);
                destroy();
                // Set after destroy, so the handleEvent call now returning skips its transition.
                closedByDrop = true;
                ToastUtils.show(mActivity, ResourceUtils.getString("m4399_ope_pop_close_warning"));
                return;
            }

            assistView.dockAt(event.getX(), event.getY());

            // The drop and restore prompts show the same clock text. Each is marked once, and
            // whichever comes first suppresses the other, so the clock prompt appears at most once
            // this way. Later drops show the message bubble instead.
            if (!clockRecord.isDropPromptShown()) {
                clockRecord.markDropPromptShown();
                // 判断是否需要弹出提示框
                if (!clockRecord.isRestorePromptShown()) {
                    showClockPrompt(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                            ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
                }
            } else {
                showMsgPop();
            }
        }
    }

    /**
     * Runs against the state from before the transition, and only a Click while docked opens the
     * user center.
     */
    private void onClickEvent(TouchEvent event) {
        if (!(state instanceof DockedState)) {
            return;
        }

        if (event == TouchEvent.Click) {

            Stats.record(5);

            assistView.cancelAnimation();
            openUserCenter();
            promptPopView.close();
            assistView.hideBadge();

            // Opening the center marks the VIP notice as read, which later clears the badge in
            // updateBadge.
            if (SdkEnvironment.getInstance().getUserInfo().getVipState() != 0) {
                SdkEnvironment.getInstance().getUserInfo().setVipNoticeRead(true);
            }
        }
    }

    /**
     * Replaces the content of the open message bubble with the announcement. pendingClose makes
     * the earlier auto-close run skip, and a fresh 5000 ms close is posted.
     */
    private void showCustomContent() {
        if (promptInfo == null) {
            return;
        }

        pendingClose = true;

        msgPopView.setCustomContent(promptInfo);
        msgPopView.setViewClickListener(customContentListener);

        delayHandler.postDelayed(autoHidePopTask, 5000);
    }

    /**
     * Removes the ball and close area from their window, then clears mHandler and the bubbles. The
     * close area is removed only while the activity is alive; otherwise the reference is kept. Any
     * exception is logged, and the fields removed so far stay null.
     */
    public void destroy() {
        try {
            if (assistView != null && assistView.getWindowManager() != null) {
                assistView.release();
                assistView.getWindowManager().removeViewImmediate(assistView);
                assistView = null;
            }

            if (closeArea != null && closeArea.getWindowManager() != null && mActivity
                    != null && !mActivity.isFinishing()) {
                closeArea.getWindowManager().removeViewImmediate(closeArea);
                closeArea = null;
            }

            mHandler.removeCallbacksAndMessages(null);

            resetPops();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("destroy mAssistView and mCloseArea and popView fail");
        }

        Logger.d("destroy mAssistView and mCloseArea and popView");
    }

    /**
     * Timers on delayHandler are removed before the bubbles are set to null, so no auto-close task
     * runs against a null bubble.
     */
    private void resetPops() {
        hasPendingPrompt = false;
        promptInfo = null;

        delayHandler.removeCallbacksAndMessages(null);

        if (promptPopView != null) {
            promptPopView.close();
            promptPopView = null;
        }
        if (msgPopView != null) {
            msgPopView.close();
            msgPopView = null;
        }
        if (delayPopView != null) {
            delayPopView.close();
            delayPopView = null;
        }
    }

    /**
     * Changes visibility only. Closed bubbles are skipped so that show does not bring them back.
     */
    public void hide() {
        if (assistView != null) {
            assistView.setVisibility(View.GONE);
        }

        if (promptPopView != null && !promptPopView.isClosed()) {
            promptPopView.setVisibility(View.GONE);
        }

        if (msgPopView != null && !msgPopView.isClosed()) {
            msgPopView.setVisibility(View.GONE);
        }

        if (delayPopView != null && !delayPopView.isClosed()) {
            delayPopView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the ball and its open pops again; after destroy the pops are null and are skipped.
     */
    public void show() {

        if (assistView != null) {
            assistView.setVisibility(View.VISIBLE);
        }

        if (promptPopView != null && !promptPopView.isClosed()) {
            promptPopView.setVisibility(View.VISIBLE);
        }

        if (msgPopView != null && !msgPopView.isClosed()) {
            msgPopView.setVisibility(View.VISIBLE);
        }

        if (delayPopView != null && !delayPopView.isClosed()) {
            delayPopView.setVisibility(View.VISIBLE);
        }
    }

    private void showCloseArea() {
        if (closeArea != null && closeArea.getVisibility() == View.GONE) {
            closeArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the close area for a fresh one attached to the activity and hidden until the next
     * drag. If an attached area exists and checkSdkNotReady returns true, the old area is kept and
     * nothing is rebuilt. Otherwise the old area is removed, with errors only printed, before the
     * new one is inflated. With no area or no window manager, a new one is inflated directly.
     */
    private void rebuildCloseArea() {
        WindowManager manager = closeArea != null ? closeArea.getWindowManager() : null;
        // Whenever the SDK is reported ready, the existing area is kept and nothing is rebuilt.
        if (closeArea != null && manager != null && mActivity != null && !mActivity.isFinishing()) {
            if (ConfigGuard.checkSdkNotReady(mActivity)) {
                return;
            }

            try {
                manager.removeViewImmediate(closeArea);
            } catch (Exception e) {
                e.printStackTrace();
            }

            closeArea = null;
        }

        closeArea = (CloseAreaView) LayoutInflater
                .from(mActivity).inflate(ResourceUtils
                        .getLayoutId("m4399_ope_ball_close_area_view"), null);

        if (mActivity != null) {
            closeArea.attachTo(mActivity);
        }

        if (closeArea != null) {
            closeArea.setVisibility(View.GONE);
        }
    }

    /**
     * The ball may show only when game info and config exist, the game allows the ball, the user
     * is logged in and the activity is alive and not finishing.
     */
    private boolean canShowBall(Activity activity) {
        boolean canShow = false;
        LoginSession loginSession = SdkEnvironment.getInstance().getGameInfo();
        if (loginSession == null || OperateCenter.getInstance().getConfig() == null) {
            return canShow;
        }

        boolean isShowBall = SdkEnvironment.getInstance().getGameInfo().isShowBall();
        boolean activityAlive = activity != null && activity instanceof Activity && !activity.isFinishing();

        if (isShowBall && OperateCenter.getInstance().isLogin() && activityAlive) {
            canShow = true;
        }

        return canShow;
    }

    /**
     * LoginChecker result. It records the pending notice and the announcement, lights the badge
     * when a notice is pending, then tries to open the message bubble. It is ignored once the ball
     * is gone or not allowed.
     */
    @Override
    public void onResult(boolean hasPendingPrompt, Announcement promptInfo) {
        if (!canShowBall(mActivity) || assistView == null) {
            return;
        }

        if (hasPendingPrompt) {
            assistView.showBadge();
        }
        this.hasPendingPrompt = hasPendingPrompt;
        this.promptInfo = promptInfo;

        showMsgPop();
    }

    /**
     * Shows the clock bubble with a 5000 ms auto-close. Its dismiss leads on to the coupon bubble.
     */
    private void showClockPrompt(String title, String content) {
        if (assistView == null) {
            return;
        }

        promptPopView.show(mActivity, assistView);
        promptPopView.setViewClickListener(promptCloseListener);

        delayHandler.postDelayed(hidePromptPopTask, 5000);

        fillPromptPop(title, content);
    }

    /**
     * Shows the coupon bubble only when every view exists, no bubble is open, coupons exist and it
     * has not shown since the last fetch. Example countdown: 90 s gives 1 minute; 45 s gives 0 and
     * is shown as 1; 0 or less uses the "right now" text.
     */
    private void showDelayPop() {

        if (assistView == null || promptPopView == null || msgPopView == null ||
                delayPopView == null) {
            return;
        }

        if (!promptPopView.isClosed() ||
                !msgPopView.isClosed() ||
                !delayPopView.isClosed()) {
            return;
        }

        if (!SdkEnvironment.getInstance().getControlHelper().hasCoupons()
                || delayPopShown) {
            return;
        }

        delayPopShown = true;

        delayPopView.show(mActivity, assistView);
        delayPopView.setViewClickListener(delayListener);

        delayHandler.postDelayed(hideDelayPopTask, 5000);

        final int delaySeconds = getDelaySeconds();
        boolean righnow = delaySeconds <= 0;

        if (righnow) {
            String templateContent =
                    ResourceUtils.getString("m4399_ope_pop_delay_prompt_righnow") +
                            "<font color='#ff9515'>" +
                            ResourceUtils.getString("m4399_ope_pop_click_look") +
                            "</font>";
            delayPopView.setContent(Html.fromHtml(templateContent));
        } else {
            final int delayMins = delaySeconds / 60;

            String content = ResourceUtils.getString("m4399_ope_pop_delay_prompt")
                    + "<font color='#ff9515'>" +
                    ResourceUtils.getString("m4399_ope_pop_click_look") +
                    "</font>";

            delayPopView.setContent(Html.fromHtml(
                    String.format(content, delayMins == 0 ? 1 : delayMins)));
        }
    }

    private int getDelaySeconds() {
        return SdkEnvironment.getInstance().getControlHelper().getMinCountdown();
    }

    /**
     * Opens the message bubble only when all three bubbles exist and are closed. A pending notice
     * wins: its Next control is 1 when an announcement waits and 0 otherwise. With no notice, an
     * announcement is shown directly.
     */
    private void showMsgPop() {
        if (promptPopView == null || msgPopView == null ||
                delayPopView == null) {
            return;
        }

        if (!promptPopView.isClosed() ||
                !msgPopView.isClosed() ||
                !delayPopView.isClosed()) {
            return;
        }

        if (hasPendingPrompt) {
            hasPendingPrompt = false;
            msgPopView.show(mActivity, assistView, state);
            msgPopView.setViewClickListener(promptListener);

            String templateContent =
                    ResourceUtils.getString("m4399_ope_pop_msg_prompt") +
                            "<font color='#ff9515'>" +
                            ResourceUtils.getString("m4399_ope_pop_click_look") +
                            "</font>";

            if (promptInfo == null) {
                fillMsgPop("", Html.fromHtml(String.format(templateContent)), 0);
            } else {
                fillMsgPop("", Html.fromHtml(String.format(templateContent)), 1);
            }
            delayHandler.postDelayed(autoHidePopTask, 5000);
        } else if (promptInfo != null) {
            msgPopView.show(mActivity, assistView, state);
            msgPopView.setViewClickListener(customContentListener);

            msgPopView.setCustomContent(promptInfo);
            delayHandler.postDelayed(autoHidePopTask, 5000);
        }
    }

    private void fillPromptPop(String title, String content) {
        promptPopView.setTitle(title);
        promptPopView.setContent(content);
        promptPopView.setNext(0);
    }

    private void fillMsgPop(String title, Spanned content, int next) {
        msgPopView.setTitle(title);
        msgPopView.setContent(content);
        msgPopView.setNext(next);
    }

    /**
     * A pending notice always lights the badge. Otherwise the badge shows while the vip state is
     * non-zero and its notice is unread. Clicking the docked ball marks it read, so the next call
     * hides the badge.
     */
    private void updateBadge() {
        if (hasPendingPrompt) {
            assistView.showBadge();
            return;
        }

        boolean cannotUseInLimitedTime = SdkEnvironment.getInstance().getUserInfo().getVipState() != 0
                && !SdkEnvironment.getInstance().getUserInfo().isVipNoticeRead();
        if (cannotUseInLimitedTime) {
            assistView.showBadge();
        } else {
            assistView.hideBadge();
        }
    }

    public ClockRecord getClockRecord() {
        return clockRecord;
    }

    /**
     * Rebinds the existing record to a new uid. It needs setupViews to have created the record.
     */
    public ClockRecord bindUser(String uid) {
        clockRecord.setUid(uid);

        return clockRecord;
    }

    private void openUserCenter() {
        Intent intent = new Intent(mActivity, UserCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(intent, 0);
        Logger.v(intent.toString());
    }

    /**
     * Pending state callbacks are dropped before the message center link is requested. When the
     * link is ready, the user center opens on it with FRG_TYPE 2.
     */
    private void openCenterFromNotice() {
        mHandler.removeCallbacksAndMessages(null);

        AccountCenterUtils.requestLink(mActivity,
                ApiUrls.MESSAGE_CENTER_ACTION,
                ApiUrls.MESSAGE_CENTER_PAGE,
                new AccountCenterUtils.LinkCallback() {
                    @Override
                    public void onLinkReady(String link, String cont) {
                        Intent intent = new Intent(mActivity, UserCenterActivity.class);
                        intent.putExtra("MSG_URL", link);
                        intent.putExtra("FRG_TYPE", 2);
                        mActivity.startActivity(intent);
                    }
                });
    }

    /**
     * Opens the announcement URL with a view intent. It does nothing once promptInfo has been
     * cleared.
     */
    private void openPromptUrl() {
        if (promptInfo == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(promptInfo.getUrl());
        intent.setData(content_url);
        mActivity.startActivity(intent);
    }

    /**
     * Back to docked. The restore prompt is marked once, and the clock text shows only if the drop
     * prompt has not already shown it.
     */
    public void onBallRestore() {
        if (assistView == null) {
            return;
        }
        resetBallState();

        if (!clockRecord.isRestorePromptShown()) {
            clockRecord.markRestorePromptShown();

            if (!clockRecord.isDropPromptShown()) {
                showClockPrompt(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                        ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
            }
        }

        syncPopState();
    }

    /**
     * Back to docked, then any waiting announcement is put into the message bubble.
     */
    public void onBallRestart() {
        if (assistView == null) {
            return;
        }

        resetBallState();

        showCustomContent();

        syncPopState();
    }

    public void setPingReceiver(AssistView.PingReceiver receiver) {
        if (assistView != null) {
            assistView.setPingReceiver(receiver);
        }
    }
}
