/*
 * Turns an image into a tap target for up to four taps. Each tap is drawn as a numbered green disc
 * with a white ring. On the fourth tap, all points are converted from view pixels to the 544x306
 * image space and reported through PointsSelectedListener. State is the list of points and the
 * next label, and reset clears both. Taps after the fourth are consumed but ignored until reset.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EasyClickCaptchaView extends ImageView {
    /**
     * Pixels per dp, used for the circle radii.
     */
    final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    private PointsSelectedListener listener;
    private List<ClickPoint> points = new ArrayList<>();
    private Paint mPaint = new Paint();
    /**
     * Label drawn on the next tap, starting at 1.
     */
    int nextIndex = 1;
    /**
     * Pixels per sp, used for the label text size.
     */
    final float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

    public EasyClickCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyClickCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Centre alignment makes x the horizontal centre of each label.
        mPaint.setTextSize(14 * scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ClickPoint cp : points) {
            drawPoint(canvas, cp.x, cp.y, cp.text);
        }
    }

    /**
     * The white circle has a 10 dp radius and the green one 8.5 dp, which leaves a 1.5 dp white
     * ring.
     */
    private void drawPoint(Canvas canvas, int x, int y, int text) {
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 10 * density, mPaint);

        mPaint.setColor(Color.parseColor("#54ba3d"));
        canvas.drawCircle(x, y, 8.5f * density, mPaint);

        mPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // ascent is negative, so this centres the glyphs on y. For example, ascent -13 and descent
        // 3 give a baseline of y + 5.
        float baseline = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(String.valueOf(text), x, baseline, mPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is acted on. Returning true for every event keeps the view receiving
        // the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (points.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            addPoint((int) event.getX(), (int) event.getY(), nextIndex++);

            if (points.size() == 4) {
                if (listener != null) {
                    List<Pair<Integer, Integer>> resultPoints = new ArrayList<>();

                    // Map view coordinates to the 544x306 captcha image
                    for (ClickPoint p : points) {
                        // For example, a tap at x 136 in a 272-wide view gives 136 * 544 / 272 =
                        // 272. Integer division truncates fractions.
                        int resultX = p.x * 544 / getWidth();
                        int resultY = p.y * 306 / getHeight();
                        resultPoints.add(new Pair<Integer, Integer>(resultX, resultY));
                    }

                    // The listener gets a new list, and the view's own points stay drawn.
                    listener.onPointsSelected(resultPoints);
                }
            }
        }

        return true;
    }

    /**
     * Only stores the point and redraws. The four-point limit and the reporting happen in
     * onTouchEvent.
     */
    public void addPoint(int x, int y, int text) {
        points.add(new ClickPoint(x, y, text));
        invalidate();
    }

    public void reset() {
        points.clear();
        nextIndex = 1;
        invalidate();
    }

    public interface PointsSelectedListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);
    }

    public void setListener(PointsSelectedListener listener) {
        this.listener = listener;
    }

    static class ClickPoint {
        int x, y, text;

        ClickPoint(int x, int y, int text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

}
