/*
 * Holds the two bitmaps of a sliding-puzzle captcha, active and normal, as public fields.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/**
 * 滑块拼图验证码的图片
 */
public class CaptchaBitmaps {
    public Bitmap activeBitmap;
    public Bitmap normalBitmap;
}
