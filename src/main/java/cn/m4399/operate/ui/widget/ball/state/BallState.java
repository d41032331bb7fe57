package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchDetector;

/**
 * A state of the ball. nextState returns this to reject an event and a new state to accept it.
 */
public interface BallState {

    interface TransitionCallback {
        void onTransitionEnd();
    }

    /**
     * Returning this means the event is rejected. Any other instance, even a new one of the same
     * class, means it is accepted.
     */
    BallState nextState(TouchDetector.TouchEvent event);

    /** The drawable id of the ball's icon in this state. */
    int getIcon();

    /** 0 shows the ball whole, 1 half hidden at its edge. */
    int getStyle();

    /**
     * The default applies the next state's icon and style at once and then reports the end. A
     * state can override this to change them over time.
     */
    default void transitTo(AssistView view, BallState next, TransitionCallback cb) {
        view.setIcon(next.getIcon());
        view.applyStyle(next.getStyle());
        cb.onTransitionEnd();
    }
}
