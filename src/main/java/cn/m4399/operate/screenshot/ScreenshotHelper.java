package cn.m4399.operate.screenshot;

import android.content.Context;

/**
 * Kept by SdkEnvironment for the screenshot feature, with the context it runs in.
 */
public class ScreenshotHelper {
    private final Context context;

    public ScreenshotHelper(Context context) {
        // Kept as passed; no application context is taken.
        this.context = context;
    }
}
