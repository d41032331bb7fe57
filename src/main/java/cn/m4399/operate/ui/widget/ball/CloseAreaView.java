package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The target at the bottom centre that closes the ball when it is dropped there. Its region is
 * worked out from its own window parameters.
 */
public class CloseAreaView extends ImageView {
    private final AssistPosition position = new AssistPosition();
    private WindowManager windowManager;

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(Activity activity) {
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics screen = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(screen);
        // The window is a 72 dp square, so at density 2.0 that is 144 px.
        int size = (int) (72 * screen.density);
        // FLAG_NOT_TOUCHABLE lets touches pass through to the ball and the game. Hits are decided
        // by the close region set below, not by this view.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The view sits 24 dp above the bottom edge.
        params.y = (int) (24 * screen.density);
        // A panel window needs the activity's window token, so the decor view must already be
        // attached when this runs.
        params.token = activity.getWindow().getDecorView().getWindowToken();
        // This mirrors the gravity and offset above in screen pixels. On 1080x1920 at density 2,
        // size 144 and y 48 give the region (468, 1728, 612, 1872).
        position.getCloseRegion().set((screen.widthPixels - size) / 2, screen.heightPixels - params.y - size,
                (screen.widthPixels + size) / 2, screen.heightPixels - params.y);
        manager.addView(this, params);
        windowManager = manager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public AssistPosition getPosition() {
        return position;
    }

    public void highlight() {
        setSelected(true);
    }

    public void unhighlight() {
        setSelected(false);
    }
}
