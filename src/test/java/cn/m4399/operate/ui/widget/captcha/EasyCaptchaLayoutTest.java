package cn.m4399.operate.ui.widget.captcha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.recharge.utils.common.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class EasyCaptchaLayoutTest {
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceUtils.init(activity);
    }

    private <T extends View> T view(View root, String id) {
        return root.findViewById(ResourceUtils.getId(id));
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void slideCaptchaReportsTheOffsetInImageUnitsAndRefreshes() {
        EasyBlockCaptchaLayout layout = new EasyBlockCaptchaLayout(activity, null);
        activity.setContentView(layout);
        layout.setListener(new EasyBlockCaptchaLayout.SeekCaptchaListener() {
            @Override
            public void onRefresh(boolean manually) {
                heard.add("refresh " + manually);
            }

            @Override
            public void onOffsetChanged(int progress) {
                heard.add("offset " + progress);
            }
        });
        // While loading, the seek view is invisible but keeps its space.
        layout.showLoading();
        EasySeekCaptchaView seekView = view(layout, "seek_captcha_view");
        assertEquals(View.INVISIBLE, seekView.getVisibility());

        CaptchaBitmaps blocks = new CaptchaBitmaps();
        // The image is 544 × 306 and the piece is 80 px wide at the same height.
        blocks.activeBitmap = Bitmap.createBitmap(544, 306, Bitmap.Config.ARGB_8888);
        blocks.normalBitmap = Bitmap.createBitmap(80, 306, Bitmap.Config.ARGB_8888);
        layout.showBlocks(blocks);
        idle(10);
        assertEquals(View.VISIBLE, seekView.getVisibility());
        // The seek view takes the image's height.
        assertEquals(seekView.getH(), blocks.activeBitmap.getHeight());
        EasySeekCaptchaView fitted = new EasySeekCaptchaView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent").build());
        // A match_parent width is kept as the layout constant -1.
        assertEquals(-1, fitted.getW());

        // 272dp wide at mdpi: the piece starts at 22 px; a drag of the thumb to x=150 puts it at 121 px
        View bar = view(layout, "seek_captcha_bar");
        touch(bar, MotionEvent.ACTION_DOWN, 20, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 150, 20);
        touch(bar, MotionEvent.ACTION_UP, 150, 20);
        assertEquals(121, seekView.getOffset());
        // Offsets are reported in image units: the image is 544 px and the view 272 px, so 121 px
        // is reported as 242.
        assertEquals(Arrays.asList("offset 242"), heard);

        // A manual tap reports true and resetSeek reports false; after 400 ms the piece is back at
        // 0.
        view(layout, "seek_captcha_refresh_progress").performClick();
        layout.resetSeek(true);
        idle(400);
        assertEquals(0, seekView.getOffset());
        assertEquals(Arrays.asList("offset 242", "refresh true", "refresh false"), heard);

        TextView countdown = view(layout, "seek_captcha_refresh_countdown");
        // The countdown shows 3, then 2. Well past 3 s it is gone and the refresh button is back.
        layout.startCountdown();
        idle(10);
        assertEquals("3", countdown.getText().toString());
        idle(1100);
        assertEquals("2", countdown.getText().toString());
        idle(2500);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, view(layout, "seek_captcha_refresh_progress").getVisibility());
    }

    @Test
    public void clickCaptchaReportsFourTapsInImageUnits() {
        EasyClickCaptchaLayout layout = new EasyClickCaptchaLayout(activity, null);
        activity.setContentView(layout);
        final List<Pair<Integer, Integer>> points = new ArrayList<>();
        layout.setListener(new EasyClickCaptchaLayout.ClickCaptchaListener() {
            @Override
            public void onPointsSelected(List<Pair<Integer, Integer>> selected) {
                points.addAll(selected);
            }

            @Override
            public void onRefresh(boolean manually) {
                heard.add("refresh " + manually);
            }
        });
        idle(10);
        layout.showCaptcha(Bitmap.createBitmap(544, 306, Bitmap.Config.ARGB_8888), "请依次点击：春 夏 秋 冬");
        View captcha = view(layout, "click_captcha_view");
        assertEquals(View.VISIBLE, captcha.getVisibility());

        // Taps are doubled into image units: (136, 76) becomes (272, 152). Only the first four are
        // reported, so the fifth is ignored.
        int[][] taps = {{136, 76}, {68, 38}, {204, 114}, {10, 10}, {100, 100}};
        for (int[] tap : taps) {
            touch(captcha, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
        }
        assertEquals(Arrays.asList(Pair.create(272, 152), Pair.create(136, 76), Pair.create(408, 228),
                Pair.create(20, 20)), points);

        layout.showFailure();
        // Failure shows its text in the bar; the refresh button still reports a manual refresh.
        assertEquals("验证失败", ((TextView) view(layout, "click_captcha_bar")).getText().toString());
        view(layout, "seek_captcha_refresh_progress").performClick();
        assertEquals(Arrays.asList("refresh true"), heard);
    }
}
