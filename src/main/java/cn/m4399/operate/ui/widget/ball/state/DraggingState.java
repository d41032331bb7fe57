package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.TouchDetector.TouchEvent;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The ball following a finger. Every move is accepted, so each one moves the ball.
 */
public class DraggingState implements BallState {

    @Override
    public BallState nextState(TouchEvent event) {
        // A fresh instance every time, so each move differs from this and counts as accepted.
        if (event == TouchEvent.Drag) {
            return new DraggingState();
        } else if (event == TouchEvent.Drop) {
            return new DockedState();
        }
        // Touch and Timeout are rejected, so a stale hide timer can't hide a ball that is being
        // dragged.
        return this;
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
