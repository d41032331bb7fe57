/*
 * Draws a horizontal slider for the sliding-puzzle captcha: a rounded track, a centred hint text
 * and a bitmap thumb whose left edge sits progress pixels from the padded origin. The constructor
 * sizes everything from the declared layout width and height. Touch events move progress while the
 * thumb is held, and listeners receive progress multiplied by scale, which setMax derives so pixel
 * positions map onto a caller's range. animateTo and reset move the thumb from code; the shared
 * animator paints it in the fail colour while it runs and returns state to normal when it ends or
 * is cancelled.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 滑块拼图验证码控件
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TextSeekBar extends View {
    /**
     * Inset in pixels (3dp) kept on each side of the track and around the thumb; it is also the
     * blur radius of the thumb shadow.
     */
    private final int padding;
    private ProgressListener listener;
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.DITHER_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint
            .DITHER_FLAG);
    /**
     * Thumb offset in view pixels from the padded left edge, not in listener units; listeners see
     * it multiplied by scale.
     */
    private int progress = 0;
    /**
     * Starts as the declared layout width in pixels and is reduced by twice the padding in the
     * constructor, giving the drawable track length.
     */
    private int trackWidth;
    private int layoutHeight;
    private boolean touchable = true;
    private int thumbRadius;
    /**
     * Half the side of the square thumb bitmaps: half the layout height minus padding, e.g. height
     * 40px at density 2 gives 20 - 6 = 14, a 28px thumb.
     */
    private int thumbHalfSize;
    private int colorActive;
    private int colorFail;
    private String tipText;
    private int colorText;
    private int colorIdle;
    private Bitmap thumbNormal;
    private Bitmap thumbActive;
    private Bitmap thumbFail;
    private Bitmap thumbShadow;
    private int state = 0; // 0 normal  1 active 2 fail
    private ValueAnimator animator = ValueAnimator.ofInt();
    /**
     * Listener units per pixel of progress, set by setMax; it stays 1 until then.
     */
    private float scale = 1f;
    private boolean touching = false;

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Pixels in one dip, so multiples of it convert dp sizes to pixels.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                .getDisplayMetrics());

        padding = (int) (3 * density);

        final TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height});

        // The declared sizes, not the measured ones, fix the thumb size and track length for the
        // life of the view; -1 is the fallback when an attribute is absent.
        trackWidth = array.getDimensionPixelSize(0, -1);
        layoutHeight = array.getDimensionPixelSize(1, -1);
        array.recycle();

        colorActive = Color.parseColor("#54ba3d");
        colorFail = Color.parseColor("#ff6868");
        colorIdle = Color.parseColor("#dddddd");
        colorText = Color.parseColor("#999999");

        thumbRadius = (int) (9 * density);

        tipText = context.getString(ResourceUtils.getStringId("m4399_ope_validate_tip"));

        Drawable normal = ContextCompat.getDrawable(context,
                ResourceUtils.getDrawableId("m4399_ope_block_captcha_bar_stop"));

        Drawable active = ContextCompat.getDrawable(context,
                ResourceUtils.getDrawableId("m4399_ope_block_captcha_bar_start"));

        Drawable fail = ContextCompat.getDrawable(context,
                ResourceUtils.getDrawableId("m4399_ope_block_captcha_bar_fail"));

        // Layout height must exceed twice the padding, or the bitmap size below is not positive
        // and createBitmap fails.
        thumbHalfSize = layoutHeight / 2 - padding;

        thumbNormal = toBitmap(normal, thumbHalfSize * 2, thumbHalfSize * 2);

        // Missing active or fail drawables reuse the normal thumb; the normal drawable itself has
        // no fallback.
        if (active == null) {
            thumbActive = thumbNormal;
        } else {
            thumbActive = toBitmap(active, thumbHalfSize * 2, thumbHalfSize * 2);
        }

        if (fail == null) {
            thumbFail = thumbNormal;
        } else {
            thumbFail = toBitmap(fail, thumbHalfSize * 2, thumbHalfSize * 2);
        }

        // Alpha-only copy of the normal thumb, drawn under every thumb state with the blurred
        // black mask paint to give a shadow of the same shape.
        thumbShadow = thumbNormal.extractAlpha();

        trackWidth -= padding * 2;

        // Stroke width equals the end-cap circle diameter, so track lines and end circles join
        // into one rounded bar.
        mPaint.setStrokeWidth(thumbRadius * 2);
        mPaint.setTextSize((float) (thumbRadius * 1.5));
        mPaint.setTextAlign(Paint.Align.CENTER);

        maskPaint.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.SOLID));
        maskPaint.setColor(Color.BLACK);

        // Software layer because the BlurMaskFilter on maskPaint is not rendered by
        // hardware-accelerated canvases on many Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animation frame shows the fail colours and moves the thumb; the start and
                // end callbacks bracket this with fail and normal.
                state = 2;
                progress = (int) animation.getAnimatedValue();
                TextSeekBar.this.invalidate();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs on cancel, so any cancel() call, e.g. at the start of animateTo or
                // reset, returns the thumb to the normal state.
                state = 0;
            }
        });

        animator.setDuration(300);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int mCenterY = getHeight() / 2;

        canvas.save();

        // All drawing is shifted right by padding, so x = 0 below is the padded track start;
        // onTouchEvent adds padding back when comparing touch x.
        canvas.translate(padding, 0);

        if (state == 2) {
            mPaint.setColor(colorFail);
        } else {
            mPaint.setColor(colorActive);
        }

        // Filled segment: a circle cap at the left end plus a line to the thumb, in the fail
        // colour during animation and the active colour otherwise.
        canvas.drawCircle(thumbHalfSize, mCenterY, thumbRadius, mPaint);

        canvas.drawLine(thumbHalfSize, mCenterY, thumbHalfSize + progress, mCenterY, mPaint);

        mPaint.setColor(colorIdle);

        // Remaining track in the idle colour, up to the right end cap at trackWidth -
        // thumbHalfSize.
        canvas.drawLine(thumbHalfSize + progress, mCenterY, trackWidth - thumbHalfSize, mCenterY, mPaint);

        canvas.drawCircle(trackWidth - thumbHalfSize, mCenterY, thumbRadius, mPaint);

        mPaint.setColor(colorText);

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float top = fm.top;
        float bottom = fm.bottom;

        // Baseline that puts the text's vertical middle on the view centre; top is negative and
        // bottom positive, e.g. top -20 and bottom 5 on height 40 give 20 + 10 - 2.5, cast to 27.
        int baseLineY = (int) (getHeight() / 2 - top / 2 - bottom / 2);

        canvas.drawText(tipText, trackWidth / 2, baseLineY, mPaint);

        Bitmap inuse = thumbNormal;

        if (state == 1) {
            inuse = thumbActive;
        } else if (state == 2) {
            inuse = thumbFail;
        }

        // Shadow first, then the state's thumb on top at the same place, with its left edge at
        // progress and vertically centred.
        canvas.drawBitmap(thumbShadow, progress, mCenterY - thumbHalfSize, maskPaint);

        canvas.drawBitmap(inuse, progress, mCenterY - thumbHalfSize, null);

        canvas.restore();
    }

    /**
     * Rasterises a drawable at the given size into a new ARGB_8888 bitmap; it changes the
     * drawable's bounds as a side effect.
     */
    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false while untouchable lets the events go elsewhere; otherwise every event is
        // consumed by returning true.
        if (!touchable) {
            return false;
        }

        int ex = (int) event.getX();
        int ey = (int) event.getY();

        int width = getWidth();
        int mCenterY = getHeight() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands strictly inside the thumb square, whose
                // view x range is progress + padding to progress + 2 * thumbHalfSize + padding.
                if (ex > progress + padding && ex < progress + 2 * thumbHalfSize + padding
                        && ey > mCenterY - thumbHalfSize && ey < mCenterY + thumbHalfSize) {
                    touching = true;
                    state = 1;
                    if (listener != null) {
                        listener.onTouchDown();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // onTouchUp fires only for a drag that began on the thumb; state returns to normal
                // either way.
                if (touching && listener != null) {
                    listener.onTouchUp();
                }
                touching = false;
                state = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the allowed x range are ignored rather than clamped, so the thumb
                // stays at its last in-range spot; the thumb centre follows the finger, e.g.
                // thumbHalfSize 14 and padding 6 turn x 100 into progress 80.
                if (touching && ex >= thumbHalfSize + padding && ex <= width - thumbHalfSize - padding) {
                    progress = ex - thumbHalfSize - padding;
                    if (listener != null) {
                        listener.onProgressChanged((int) (progress * scale));
                    }
                    TextSeekBar.this.invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frames from invalidating a detached view; the end callback then resets state.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * to is in view pixels like progress, not the scaled units setProgress takes; the thumb slides
     * from its current spot to it over 300 ms in the fail look.
     */
    public void animateTo(int to) {
        animator.cancel();
        animator.setIntValues(progress, to);
        animator.start();
    }

    /**
     * Cancels any running animation before jumping, so a late frame cannot overwrite the new
     * position.
     */
    public void reset(int to) {
        animator.cancel();
        setProgress(to);
    }

    public void setProgress(int p) {
        // Converts listener units back to pixels with truncation: with scale 2, p 201 gives
        // progress 100.
        progress = (int) (p / scale);
        invalidate();
    }

    public void setMax(int max) {
        // Maps trackWidth - layoutHeight pixels onto max, e.g. trackWidth 288, height 40 and max
        // 496 give scale 2; call it before setProgress so the units match.
        scale = max / (float) (trackWidth - layoutHeight);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public interface ProgressListener {
        void onProgressChanged(int progress);

        void onTouchDown();

        void onTouchUp();
    }
}
