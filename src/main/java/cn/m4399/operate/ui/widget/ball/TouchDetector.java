/*
 * Turns raw touches on the ball into TouchEvent values for a TouchStateHandler.
 * onInterceptTouchEvent tracks the down point and switches to dragging after a 35 px move. From
 * then on, onTouchEvent reports Drag and Drop with screen coordinates. bind must run before any
 * touch.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchDetector implements BallStateListener {

    public interface TouchStateHandler {
        boolean handleEvent(TouchEvent event);
    }

    /**
     * Each constant stores its own x and y, so a position set by withPosition stays until the next
     * call on that constant.
     */
    public enum TouchEvent {
        Click, Touch, Drag, Drop, LongPress, Timeout;

        int x;
        int y;

        public TouchEvent withPosition(int x, int y) {
            this.x = x;
            this.y = y;

            return this;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    private TouchStateHandler stateHandler;
    private float downX;
    private float downY;
    private boolean touchHandled;
    private boolean dragging;
    /**
     * Movement threshold in pixels on either axis. Example: a 36 px move starts dragging, a 35 px
     * move does not.
     */
    private final int slop = 35;

    public TouchDetector() {
    }

    @Override
    public void bind(TouchStateHandler handler, Handler mainHandler) {
        stateHandler = handler;
    }

    protected boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            // Touches outside the view are never intercepted.
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                // The result decides the release. When the handler accepted Touch, releasing
                // without a drag sends no Click.
                touchHandled = stateHandler.handleEvent(TouchEvent.Touch);
                break;
            case MotionEvent.ACTION_MOVE:
                final boolean moved = (Math.abs(x - downX) > slop) ||
                        (Math.abs(y - downY) > slop);
                if (moved) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A Drop sent here carries the coordinates last stored on the constant.
                    stateHandler.handleEvent(TouchEvent.Drop);
                } else if (!touchHandled) {
                    stateHandler.handleEvent(TouchEvent.Click);
                }
                break;
        }

        // Returning true once dragging starts makes later moves go to onTouchEvent.
        return dragging;
    }

    protected boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                stateHandler.handleEvent(TouchEvent.Drag.withPosition(x, y));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Dragging is reset before the final Drop, so the next gesture starts fresh.
                dragging = false;

                final int _x = (int) event.getRawX();
                final int _y = (int) event.getRawY();
                stateHandler.handleEvent(TouchEvent.Drop.withPosition(_x, _y));
                break;
        }

        return false;
    }

    /**
     * As with Touch, an accepted LongPress suppresses the Click on release.
     */
    protected void onLongPress() {
        touchHandled = stateHandler.handleEvent(TouchEvent.LongPress);
    }
}
