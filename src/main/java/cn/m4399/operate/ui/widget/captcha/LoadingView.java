/*
 * Spins its image. A long linear ValueAnimator supplies a steadily growing integer, which is
 * turned into a rotation angle applied around the view centre on each draw. start disables the
 * view and spins it. stop re-enables it but lets the spin continue until the angle comes back
 * within 10 degrees of upright, then cancels.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

@TargetApi(11)
public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Runs from 0 to 214748364 over Integer.MAX_VALUE ms, which is about 0.1 per ms. With speed 5
     * this comes to about 500 degrees per second.
     */
    private ValueAnimator animator = ValueAnimator.ofInt(214748364);
    private float mSpeed = 5f;
    private int angle = 0;
    private boolean stopping = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // For example, a value of 80 gives 80 * 5 = 400, and 400 % 360 = 40 degrees.
        angle = (int) ((Integer) valueAnimator.getAnimatedValue() * mSpeed % 360);

        // Stop only once the rotation is back near its upright position
        if (stopping && (angle < 10 || angle > 350)) {
            // Snapping to 0 leaves the image drawn exactly upright.
            angle = 0;
            valueAnimator.cancel();
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();

        super.onDetachedFromWindow();
    }

    public void start() {
        // A disabled view does not deliver clicks, so taps on the spinner do not request another
        // refresh while it is loading.
        setEnabled(false);
        stopping = false;
        // A start call during stopping only clears the flag, so the spin continues without
        // restarting.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    public void stop() {
        setEnabled(true);
        stopping = true;
    }

}
