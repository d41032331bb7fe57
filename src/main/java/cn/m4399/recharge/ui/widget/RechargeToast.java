package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class RechargeToast {

    /**
     * @param durationMs how long the text stays; up to 2000 ms is a short toast, longer a long one
     */
    public static void show(Context context, CharSequence text, int durationMs) {
        // Exactly 2000 gives a short toast and 2001 a long one; no other duration is possible.
        Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
