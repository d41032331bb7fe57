package cn.m4399.operate.notice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, always shown on the main thread.
 */
public class ToastUtils {

    public static void show(final Context context, final String msg) {
        // Posted even when called on the main thread, so the toast appears after the current
        // message, not at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
