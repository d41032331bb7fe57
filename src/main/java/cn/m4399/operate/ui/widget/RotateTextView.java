/*
 * TextView that draws its content rotated by a whole number of degrees about its center.
 * Measurement stays unrotated, so rotated text can be clipped by the view bounds.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {

    private int degrees;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
    }

    public RotateTextView(Context context) {
        super(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // 绘制
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The pivot is the view center. The save/restore pair keeps the rotation from affecting
        // later drawing on the same canvas.
        canvas.rotate(degrees, this.getWidth() / 2f, this.getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * 参数degrees表示旋转的角度，例如 rotate(45.0)表示顺时针选择45度
     */
    public void setDegrees(int degrees) {
        // No invalidate is called, so a new angle appears only on the next redraw.
        this.degrees = degrees;
    }
}
