package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/**
 * Gives a part of the ball the event sink and the main handler, so it can post its own timers.
 */
public interface BallStateListener {
    /**
     * Timers posted on mainHandler report back by calling handleEvent on handler, the same sink
     * the touch events go through.
     */
    void bind(TouchDetector.TouchStateHandler handler, Handler mainHandler);
}
