package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.model.ListItem;
import cn.m4399.recharge.utils.common.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class SmallWidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must run before any ResourceUtils lookup below.
        ResourceUtils.init(activity);
    }

    private static void touch(View v, int action, float x) {
        // Only x matters to the switch; y is fixed at 10.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void networkErrorViewShowsEachState() {
        NetworkErrorView view = new NetworkErrorView(activity, null);
        activity.setContentView(view);
        final List<String> clicks = new ArrayList<>();
        view.setCheckBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("retry");
            }
        });
        TextView info = view.findViewById(ResourceUtils.getId("check_network_info"));
        Button retry = view.findViewById(ResourceUtils.getId("check_network_btn"));
        View image = view.findViewById(ResourceUtils.getId("check_network_bkimg"));

        view.showNoNetwork();
        assertEquals("网络未连接，请检查网络设置", info.getText().toString());
        // The background is compared by the resource id it was created from.
        assertEquals(ResourceUtils.getDrawable("m4399_ope_png_no_network"), shadowOf(image.getBackground()).getCreatedFromResId());
        retry.performClick();
        assertEquals(Arrays.asList("retry"), clicks);

        view.showTimeout();
        assertEquals("请求超时，请稍后再试", info.getText().toString());
        // Timeout hides the retry button; proxy error shows it again.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(ResourceUtils.getDrawable("m4399_ope_png_request_server_error"), shadowOf(image.getBackground()).getCreatedFromResId());

        view.showProxyError();
        assertEquals("网络代理异常，请检查设置", info.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateTextViewDrawsItsTextRotated() {
        RotateTextView view = new RotateTextView(activity, null);
        view.setText("旋转文字旋转文字");
        view.setTextSize(20);
        view.setTextColor(Color.BLACK);
        view.setGravity(android.view.Gravity.CENTER);
        view.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 240, 240);

        int[] flat = inkBox(view);
        view.setDegrees(90);
        int[] turned = inkBox(view);
        // Flat text is more than 3 times wider than tall; after turning 90 degrees the ratio
        // flips.
        assertTrue(flat[0] > flat[1] * 3);
        assertTrue(turned[1] > turned[0] * 3);
    }

    /** Width and height of the drawn pixels. */
    private static int[] inkBox(View view) {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With no visible pixel both sizes come out as -1 - 240 = -241. A single pixel counts as
        // size 0.
        int minX = 240, maxX = -1, minY = 240, maxY = -1;
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Any pixel that is not fully transparent counts as ink.
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return new int[]{maxX - minX, maxY - minY};
    }

    @Test
    public void slideSwitchTogglesOnTapAndOnSwipeTowardTheOtherSide() {
        SlideSwitchsButton button = new SlideSwitchsButton(activity, null);
        activity.setContentView(button);
        final List<Boolean> states = new ArrayList<>();
        button.setOnChangedListener(new SlideSwitchsButton.ChangeListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                states.add(isOpen);
            }
        });

        // A tap that moves 1 px toggles the switch and reports false.
        touch(button, MotionEvent.ACTION_DOWN, 30);
        touch(button, MotionEvent.ACTION_UP, 31);
        // 300 ms lets the switch settle before the next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // This switch is built only to show the first one's state is its own.
        new SlideSwitchsButton(activity, null);
        // still closed, whatever another switch does: a swipe left does nothing, a swipe right opens it
        touch(button, MotionEvent.ACTION_DOWN, 30);
        touch(button, MotionEvent.ACTION_MOVE, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_MOVE, 20);
        touch(button, MotionEvent.ACTION_MOVE, 40);
        touch(button, MotionEvent.ACTION_UP, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList(false, true), states);
    }

    /**
     * A minimal ListItem whose name is written into a row.
     */
    static class Row implements ListItem {
        final String name;

        Row(String name) {
            this.name = name;
        }
    }

    @Test
    public void itemListAdapterListsItsItems() {
        ItemListAdapter adapter = new ItemListAdapter(activity, Arrays.asList(new Row("一"), new Row("二"))) {
            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // Any layout holding a Button with id action_mode_bar would do.
                View row = inflateLayout("xo_event_main");
                this.<Button>findChildView(row, "action_mode_bar").setText(this.<Row>getItemAt(i).name);
                return row;
            }
        };
        assertEquals(2, adapter.getCount());
        Button second = adapter.getView(1, null, null).findViewById(ResourceUtils.getId("action_mode_bar"));
        assertEquals("二", second.getText().toString());
        // null clears the items, giving count 0.
        adapter.setItems(null);
        assertEquals(0, adapter.getCount());
    }
}
