package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

public class BitmapUtils {

    /**
     * Keeps the aspect ratio: 300x200 scaled to a height of 100 gives 150x100. Integer division
     * drops any fraction, and a zero-height source throws ArithmeticException.
     */
    static Bitmap scaleToHeight(Bitmap src, int heightPx) {
        return Bitmap.createScaledBitmap(src, src.getWidth() * heightPx / src.getHeight(), heightPx, true);
    }

    /**
     * The CLAMP shader drawn over the full rect paints src inside the rounded corners. Outside
     * them the ARGB_8888 output stays transparent.
     */
    static Bitmap roundCorners(Bitmap src, int radiusPx) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radiusPx, radiusPx, paint);
        return out;
    }

    /**
     * Converts dp to px by the display density: 16 dp at density 3 is 48 px, with any fraction
     * dropped.
     */
    static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
