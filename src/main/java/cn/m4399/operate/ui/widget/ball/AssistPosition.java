package cn.m4399.operate.ui.widget.ball;

import android.graphics.Rect;

/**
 * Where the close area sits, in raw screen coordinates.
 */
public class AssistPosition {
    /**
     * There is one rect, with no setter, so callers change it in place rather than replacing it.
     */
    private final Rect closeRegion = new Rect();

    public Rect getCloseRegion() {
        return closeRegion;
    }
}
