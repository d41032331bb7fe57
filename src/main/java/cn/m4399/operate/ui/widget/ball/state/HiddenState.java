package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.BallManager;
import cn.m4399.operate.ui.widget.ball.BallStateListener;
import cn.m4399.operate.ui.widget.ball.TouchDetector;
import cn.m4399.operate.ui.widget.ball.TouchDetector.TouchEvent;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The ball half hidden at its edge. A touch brings it back (and is taken, so it opens nothing).
 */
public class HiddenState implements BallState, BallStateListener {
    private TouchDetector.TouchStateHandler handler;

    @Override
    public BallState nextState(TouchEvent event) {
        // Only Touch brings the ball back; Drag and Drop are ignored while hidden. The restore
        // callback runs before the new state is returned.
        if (event == TouchEvent.Touch) {
            ((BallManager) handler).onBallRestore();
            return new DockedState();
        }
        return this;
    }

    @Override
    public void bind(TouchDetector.TouchStateHandler handler, Handler mainHandler) {
        this.handler = handler;
    }

    @Override
    public int getIcon() {
        return ResourceUtils.getDrawableId("m4399_ope_ball_hidden");
    }

    @Override
    public int getStyle() {
        return 1;
    }
}
