/*
 * Runs a tap-in-order captcha. An EasyClickCaptchaView shows the image and collects taps, and once
 * it reports four points this layout forwards them to a ClickCaptchaListener. A text bar shows the
 * prompt, or a failure message on a different background. A loading panel with a LoadingView
 * spinner and a countdown text covers the image while a new one is fetched. The layout starts in
 * the loading state, showCaptcha switches to the image, and tapping the spinner requests a manual
 * refresh.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class EasyClickCaptchaLayout extends RelativeLayout implements View.OnClickListener, EasyClickCaptchaView.PointsSelectedListener {
    private View loadingView;
    private LoadingView loadingProgress;
    private EasyClickCaptchaView captchaView;

    private ClickCaptchaListener listener;
    private TextView countdownText;
    private int countdown = 3;
    /**
     * Each tick shows the count and then decrements it, and onFinish swaps the countdown text back
     * for the spinner.
     */
    private CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long l) {
            String text = String.valueOf(countdown);
            countdownText.setText(text);

            countdown--;
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            loadingProgress.setVisibility(VISIBLE);
        }
    };
    private TextView captchaBar;

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyClickCaptchaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId("m4399_ope_easy_click_captcha_view"), this);

        loadingView = root.findViewById(ResourceUtils.getId("click_captcha_loading_view"));
        // The spinner and countdown use the seek_captcha_ ids from the inflated layout, so onClick
        // must test that same id.
        loadingProgress = (LoadingView) root.findViewById(ResourceUtils.getId("seek_captcha_refresh_progress"));
        captchaView = (EasyClickCaptchaView) root.findViewById(ResourceUtils.getId("click_captcha_view"));
        countdownText = (TextView) root.findViewById(ResourceUtils.getId("seek_captcha_refresh_countdown"));
        captchaBar = (TextView) root.findViewById(ResourceUtils.getId("click_captcha_bar"));

        captchaView.setListener(this);
        loadingProgress.setOnClickListener(this);
        // Starts covered by the loading panel until showCaptcha supplies an image.
        showLoading();
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);

        // Clears the prompt and restores the normal bar background, which undoes any showFailure
        // styling.
        captchaBar.setText("");
        captchaBar.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_bg"));
    }

    public void showCaptcha(Bitmap data, String text) {
        loadingView.setVisibility(INVISIBLE);
        captchaView.setVisibility(VISIBLE);

        captchaBar.setText(text);
        captchaBar.setTextColor(Color.parseColor("#999999"));
        captchaBar.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_bg"));

        // Scales to the view's measured height, so this depends on the view having been laid out.
        data = BitmapUtils.scaleToHeight(data, captchaView.getHeight());
        data = BitmapUtils.roundCorners(data, BitmapUtils.dpToPx(getContext(), 5));

        captchaView.setImageBitmap(data);
        // Clears the taps from the previous image so numbering restarts at 1 and four new taps are
        // accepted.
        captchaView.reset();
    }

    /**
     * Changes only the text bar. The view keeps its four points, so further taps are ignored until
     * showCaptcha resets it.
     */
    public void showFailure() {
        captchaBar.setText("验证失败");
        captchaBar.setTextColor(Color.WHITE);
        captchaBar.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId("seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onPointsSelected(points);
        }
    }

    public interface ClickCaptchaListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        void onRefresh(boolean manually);
    }

    public void setListener(ClickCaptchaListener listener) {
        this.listener = listener;
    }

    public void startLoading() {
        loadingProgress.start();
    }

    public void stopLoading() {
        loadingProgress.stop();
    }

    /**
     * Restarting resets the count to 3, hides the spinner and shows the countdown text in its
     * place.
     */
    public void startCountdown() {
        countdown = 3;
        countdownText.setVisibility(VISIBLE);
        loadingProgress.setVisibility(GONE);
        countdownTimer.start();
    }

    public void stopCountdown() {
        countdownTimer.cancel();

        countdownText.setVisibility(GONE);
        loadingProgress.setVisibility(VISIBLE);
    }
}
