package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.BallStateListener;
import cn.m4399.operate.ui.widget.ball.TouchDetector;
import cn.m4399.operate.ui.widget.ball.TouchDetector.TouchEvent;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The ball at rest on an edge. A drag starts moving it; left alone for a while it hides.
 */
public class DockedState implements BallState, BallStateListener {
    /**
     * Milliseconds at rest before the ball hides.
     */
    private static final int HIDE_DELAY = 5000;

    @Override
    public BallState nextState(TouchEvent event) {
        if (event == TouchEvent.Drag) {
            return new DraggingState();
        } else if (event == TouchEvent.Timeout) {
            return new HiddenState();
        }
        // Touch and Drop are rejected while docked.
        return this;
    }

    @Override
    public void bind(final TouchDetector.TouchStateHandler handler, Handler mainHandler) {
        // Nothing removes this timer. A Timeout that arrives after the ball has left this state
        // goes through that state's nextState, and DraggingState and HiddenState ignore it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.handleEvent(TouchEvent.Timeout);
            }
        }, HIDE_DELAY);
    }

    @Override
    public int getIcon() {
        return ResourceUtils.getDrawableId("m4399_ope_ball_docked");
    }

    @Override
    public int getStyle() {
        return 0;
    }
}
