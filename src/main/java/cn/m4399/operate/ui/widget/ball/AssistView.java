package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The floating ball: its own panel window over the game. Every gesture goes to the TouchDetector
 * the way a ViewGroup passes it on: to onInterceptTouchEvent until that returns true, then the rest
 * of the gesture to onTouchEvent.
 */
public class AssistView extends FrameLayout {

    public interface AssistFinishListener {
        void onFinish();
    }

    public interface PingReceiver {
    }

    private ImageView icon;
    private View badge;
    private TouchDetector detector;
    private AssistPosition closePosition;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private PingReceiver pingReceiver;
    /**
     * True once the detector has claimed the current gesture; it is reset on every ACTION_DOWN.
     */
    private boolean intercepted;
    private int size;
    private DisplayMetrics screen = new DisplayMetrics();

    public AssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView) findViewById(ResourceUtils.getId("m4399_ope_ball_icon"));
        badge = findViewById(ResourceUtils.getId("m4399_ope_ball_badge"));
    }

    /**
     * Adds the ball on the side the game configured, with the logo style it chose.
     */
    public void attach(Activity activity, TouchDetector detector, AssistPosition closePos,
                       final AssistFinishListener listener) {
        this.detector = detector;
        this.closePosition = closePos;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // screen is filled only here, so all later positions use the sizes read at attach time.
        windowManager.getDefaultDisplay().getMetrics(screen);
        // 48 dp in pixels; for example, density 3 gives 144.
        size = (int) (48 * screen.density);
        icon.setImageLevel(OperateCenter.getInstance().getConfig().getPopLogoStyle());

        PopWinPosition side = OperateCenter.getInstance().getConfig().getPopWinPosition();
        params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.token = activity.getWindow().getDecorView().getWindowToken();
        // The right side sits flush at width - size. Top is y 0, bottom is height - size, and any
        // other side sits a third of the way down.
        params.x = side == PopWinPosition.POS_RIGHT ? screen.widthPixels - size : 0;
        params.y = side == PopWinPosition.POS_TOP ? 0
                : side == PopWinPosition.POS_BOTTOM ? screen.heightPixels - size : screen.heightPixels / 3;
        windowManager.addView(this, params);
        // onFinish runs on a later pass of the loop, after attach has returned and the view is
        // added.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            intercepted = false;
        }
        if (intercepted) {
            detector.onTouchEvent(ev);
        } else {
            intercepted = detector.onInterceptTouchEvent(ev);
        }
        // Always consumes the event and never calls super, so the ball gets every event of a
        // gesture and its children see none.
        return true;
    }

    public void setIcon(int drawableId) {
        icon.setImageResource(drawableId);
    }

    /**
     * Style 0 shows the whole ball; style 1 slides half of it past its edge and fades it.
     */
    public void applyStyle(int style) {
        // The side is judged by the ball's centre. With width 1080, size 144 and x 936, the centre
        // 1008 is past 540, so the ball counts as right and slides 72 right.
        boolean right = params.x + size / 2 > screen.widthPixels / 2;
        icon.animate().translationX(style == 1 ? (right ? size / 2 : -size / 2) : 0)
                .alpha(style == 1 ? 0.5f : 1f).setDuration(300);
    }

    public void cancelAnimation() {
        icon.animate().cancel();
    }

    public void showBadge() {
        badge.setVisibility(VISIBLE);
    }

    public void hideBadge() {
        badge.setVisibility(GONE);
    }

    public AssistPosition getPosition() {
        return closePosition;
    }

    public void moveTo(int rawX, int rawY) {
        // Centres the ball under the finger; the position is not clamped, so it can pass the
        // screen edge while dragging.
        params.x = rawX - size / 2;
        params.y = rawY - size / 2;
        windowManager.updateViewLayout(this, params);
    }

    /**
     * Snaps to the nearer side edge, keeping the height within the screen.
     */
    public void dockAt(int rawX, int rawY) {
        params.x = rawX < screen.widthPixels / 2 ? 0 : screen.widthPixels - size;
        // Example: with height 1920, size 144 and rawY 1900, min(1828, 1776) gives 1776, so the
        // ball's bottom meets the screen's.
        params.y = Math.max(0, Math.min(rawY - size / 2, screen.heightPixels - size));
        windowManager.updateViewLayout(this, params);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void release() {
        cancelAnimation();
        // Only stops the animation and drops the receiver; the window is not removed here.
        pingReceiver = null;
    }

    public void setPingReceiver(PingReceiver receiver) {
        pingReceiver = receiver;
    }
}
