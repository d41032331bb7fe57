/*
 * Shows a timed hint banner as a panel window over the current activity, with one label that opens
 * UserCenterActivity and one that closes the banner early. create() inflates the layout and wires
 * texts and clicks in initViews(), and, unless a banner is already up, calls showHint().
 * showHint() adds the window after 1.5 seconds and starts a background countdown. The countdown
 * posts message 999 to a main-looper handler each second, and the handler updates the close label
 * and calls destroy() when time runs out.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class HintBannerView extends LinearLayout {

    private TextView commonTextView, getTextView, closeTextView;

    private WindowManager windowManager;
    private Activity mActivity;

    /**
     * Static so it is shared by every instance: create() sets it after showHint(), and destroy()
     * clears it whether a click or the last tick closed the banner.
     */
    private static boolean sShowing;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 999 comes once a second from the countdown thread, and is dropped once the
            // banner is destroyed. When count is below 1 the banner removes itself.
            if (msg.what == 999 && countdownTask != null) {
                closeTextView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count));
                if (count < 1) {
                    destroy();
                }
            }
            super.handleMessage(msg);
        }
    };
    private Runnable countdownTask;
    /**
     * Written by the countdown thread and read by the handler on the main thread. The label starts
     * at count-1, which is 5, and each tick decrements before sending, so ticks show 5, 4, 3, 2,
     * 1, 0. The sixth tick closes the banner about six seconds after it was added.
     */
    private volatile int count = 6;

    @TargetApi(11)
    public HintBannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Logger.debug("GetWarnView constructor");
    }

    public static void create() {
        // The banner needs a live activity's window; without one nothing is shown.
        Activity activity = SdkEnvironment.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The layout's root must be this class for the cast to hold; the instance is inflated even
        // when a banner is showing, but then it is never added.
        HintBannerView banner = (HintBannerView)
                LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null);
        banner.initViews(activity);
        if (!sShowing) {
            banner.showHint();
            sShowing = true;
        }
    }

    public void initViews(Context context) {
        Logger.debug("GetWarnView create");
        // The cast needs an Activity; the window manager kept here is reused by showHint() and
        // destroy().
        mActivity = (Activity) context;
        windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        getTextView = (TextView) findViewById(ResourceUtils.getId("get_tv"));
        commonTextView = (TextView) findViewById(ResourceUtils.getId("common_tv"));
        closeTextView = (TextView) findViewById(ResourceUtils.getId("close_tv"));
        closeTextView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count - 1));
        commonTextView.setText(ResourceUtils.getString("m4399_ope_coupon_to_get"));
        getTextView.setText(ResourceUtils.getString("m4399_ope_coupon_go_get"));
        getTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserCenterActivity.class);
                intent.putExtra("FRG_TYPE", 1);
                mActivity.startActivity(intent);
                destroy();
            }
        });
        closeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });
    }

    private void showHint() {
        // The decor view's token ties the panel window to this activity's window, which
        // TYPE_APPLICATION_PANEL requires.
        final WindowManager.LayoutParams params = createLayoutParams(mActivity.getWindow()
                .getDecorView().getWindowToken());
        // This runnable reads countdownTask only when it runs, 1.5 seconds later, so by then the
        // assignment below has happened and the thread gets the real task.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.addView(HintBannerView.this, params);
                new Thread(countdownTask).start();
            }
        }, 1500);

        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Runs until count hits 0 even after destroy(); the later messages are ignored
                // because destroy() nulls countdownTask.
                while (count > 0) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(999);
                }
            }
        };
    }

    /**
     * Several fields are set twice and the later values win: top centre, 40 pixels down, width
     * from getWindowWidth(), wrap-content height, toast animation.
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.gravity = Gravity.CENTER | Gravity.TOP;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.flags = adjustWindowFlags(wmParams.flags);
        wmParams.token = windowToken;
        wmParams.windowAnimations = -1;
        // Set floats window attribute
        wmParams.width = getWindowWidth();
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.x = 0;
        wmParams.y = 40;
        wmParams.gravity = Gravity.CENTER | Gravity.TOP;
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));
        wmParams.windowAnimations = android.R.style.Animation_Toast;
        return wmParams;
    }

    /**
     * Landscape uses 0.667 of the width and portrait 0.9; e.g. 1920x1080 gives
     * (int)(1920*0.667)=1280, and a 1080x1920 screen gives 972.
     */
    private int getWindowWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wmManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wmManager.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        int winWidth;
        float ratio;
        if (dm.widthPixels > dm.heightPixels) {
            ratio = 0.667f;
            winWidth = (int) (dm.widthPixels * ratio);
        } else {
            ratio = 0.9f;
            winWidth = (int) (dm.widthPixels * ratio);
        }
        return winWidth;
    }

    /**
     * If removing the view throws, the exception is only logged and the handler cleanup after it
     * is skipped.
     */
    private void destroy() {
        sShowing = false;
        try {
            windowManager.removeViewImmediate(HintBannerView.this);
            mHandler.removeCallbacks(countdownTask);
            mHandler.removeMessages(999);
            // Clearing every callback also drops the delayed add from showHint() if it has not run
            // yet.
            mHandler.removeCallbacksAndMessages(null);
            countdownTask = null;
        } catch (Exception e) {
            Logger.i(e.toString());
        }

    }

    /**
     * & binds tighter than |, so the result is (flags & ~mask) | FLAG_NOT_FOCUSABLE. Every listed
     * flag is cleared and only not-focusable is set again, so the banner still takes touches for
     * its labels while key input stays with the activity.
     */
    protected int adjustWindowFlags(int flags) {
        int outsideTouchflags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return flags & ~outsideTouchflags // Don't get outside touch
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }
}
