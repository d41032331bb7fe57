package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.model.Announcement;
import cn.m4399.operate.ui.widget.ball.state.BallState;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A short message beside the ball, in its own panel window: a title, a text, an optional "next"
 * control and a close control.
 */
public class AssistPopView extends LinearLayout {

    public interface PopViewListener {
        void onClose();

        void onContentClick();

        void onDismiss();

        void onNext();
    }

    private TextView titleView;
    private TextView contentView;
    private View nextView;
    private PopViewListener listener;
    private WindowManager windowManager;
    private AssistView ball;
    /**
     * Starts true because the view is in no window until show adds it; the flag keeps addView and
     * removeView from running twice.
     */
    private boolean closed = true;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_pop_title"));
        contentView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_pop_content"));
        nextView = findViewById(ResourceUtils.getId("m4399_ope_pop_next"));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContentClick();
            }
        });
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNext();
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_pop_close")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
    }

    public void show(Activity activity, AssistView ball) {
        show(activity, ball, null);
    }

    public void show(Activity activity, AssistView ball, BallState state) {
        this.ball = ball;
        // When the pop is already showing, it is only re-anchored, since adding a view that is
        // already in a window throws.
        if (!closed) {
            updateState(state);
            return;
        }
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Panel windows attach to the activity's window token, so the decor view must already be
        // attached or addView fails.
        params.token = activity.getWindow().getDecorView().getWindowToken();
        anchor(params, state);
        windowManager.addView(this, params);
        closed = false;
    }

    /**
     * Places the pop on the screen side of the ball, level with it; half a ball nearer the edge
     * when the ball is half hidden.
     */
    private void anchor(WindowManager.LayoutParams params, BallState state) {
        WindowManager.LayoutParams ballParams = (WindowManager.LayoutParams) ball.getLayoutParams();
        DisplayMetrics screen = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(screen);
        // Example: on a screen 1080 wide, a ball 144 wide at x 936 has its centre at 1008, which
        // is past 540. The pop is then right-anchored at 1080 - 936 = 144, and a half-hidden ball
        // shifts that by 72 to 72.
        int shift = state != null && state.getStyle() == 1 ? ballParams.width / 2 : 0;
        if (ballParams.x + ballParams.width / 2 < screen.widthPixels / 2) {
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = ballParams.x + ballParams.width - shift;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.x = screen.widthPixels - ballParams.x - shift;
        }
        params.y = ballParams.y;
    }

    public void updateState(BallState state) {
        if (closed) {
            return;
        }
        // Reuses the params the window already holds, so only gravity and position change.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        anchor(params, state);
        windowManager.updateViewLayout(this, params);
    }

    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before removal and before the listener, so a close called from onDismiss
        // returns early.
        closed = true;
        windowManager.removeViewImmediate(this);
        listener.onDismiss();
    }

    public boolean isClosed() {
        return closed;
    }

    public void setViewClickListener(PopViewListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
    }

    /**
     * Only 1 shows the next control; any other value hides it.
     */
    public void setNext(int next) {
        nextView.setVisibility(next == 1 ? VISIBLE : GONE);
    }

    public void setCustomContent(Announcement announcement) {
        setTitle(announcement.getTitle());
        setContent(announcement.getContent());
        // Announcements never offer next.
        setNext(0);
    }
}
