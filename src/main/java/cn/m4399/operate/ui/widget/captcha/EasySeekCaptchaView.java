/*
 * Draws the slide puzzle. The active bitmap is the view's image, and the normal bitmap, the piece,
 * is drawn on top shifted right by the current offset. Width and height come from the layout_width
 * and layout_height attributes read at construction, not from measurement, and the host layout
 * sizes against them. The offset is either set from a seek value clamped to a range, or animated
 * back to zero over 300 ms with a completion callback.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

// ValueAnimator requires API 11
@TargetApi(11)
public class EasySeekCaptchaView extends ImageView {
    private int initialOffset;
    private int offset;
    private CaptchaBitmaps blocks;
    /**
     * One animator is reused for every return animation; animateToStart supplies its values.
     */
    private ValueAnimator animator = ValueAnimator.ofInt();
    private int layoutWidth, layoutHeight;

    public EasySeekCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasySeekCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height
        });
        // Without a layout_width or layout_height, getW() and getH() return -1; match_parent and
        // wrap_content give their constants, -1 and -2.
        layoutWidth = a.getLayoutDimension(0, -1);
        layoutHeight = a.getLayoutDimension(1, -1);
        a.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame writes the offset directly and redraws, bypassing the clamp
                // in setOffset.
                offset = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // blocks is dereferenced here, so the host keeps this view INVISIBLE until showBlocks has
        // supplied bitmaps.
        canvas.drawBitmap(blocks.normalBitmap, offset, 0, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public int getH() {
        return layoutHeight;
    }

    public int getW() {
        return layoutWidth;
    }

    /**
     * Recycles the previous pair before taking the new one, so callers must not keep drawing old
     * bitmaps. The offset restarts at 0.
     */
    public void setBlocks(CaptchaBitmaps blocks) {
        if (this.blocks != null) {
            this.blocks.normalBitmap.recycle();
            this.blocks.activeBitmap.recycle();
        }
        setImageBitmap(blocks.activeBitmap);
        this.blocks = blocks;
        offset = 0;
        invalidate();
    }

    /**
     * For example, with width 480 and initialOffset 40, the range is 40 to 440. An input of 30
     * gives offset 0, and an input of 500 gives offset 400.
     */
    public void setOffset(int newOffset) {
        if (newOffset < initialOffset) {
            newOffset = initialOffset;
        } else if (newOffset > layoutWidth - layoutWidth / 12) {
            newOffset = layoutWidth - layoutWidth / 12;
        }

        offset = newOffset - this.initialOffset;
        invalidate();
    }

    public void setInitialOffset(int initialOffset) {
        this.initialOffset = initialOffset;
    }

    public int getOffset() {
        return offset;
    }

    public interface SeekFinishListener {
        void onFinish();
    }

    public void animateToStart(final SeekFinishListener finishListener) {
        // Listeners are removed before cancelling, so the interrupted run cannot fire its old end
        // callback. Only the newest finishListener runs.
        animator.removeAllListeners();
        animator.cancel();

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        });
        // Animates from wherever the piece is now back to zero.
        animator.setIntValues(offset, 0);
        animator.start();
    }
}
