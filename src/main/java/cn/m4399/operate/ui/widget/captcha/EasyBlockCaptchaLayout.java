/*
 * Runs a slide-to-fit captcha. A TextSeekBar drives the horizontal offset of an
 * EasySeekCaptchaView. On release, the offset is rescaled to image pixels and handed to a
 * SeekCaptchaListener. A loading panel covers the puzzle while a new image is fetched; it holds a
 * LoadingView spinner and a countdown text that counts down from 3. showLoading hides the puzzle
 * and locks the bar, and showBlocks scales the new bitmaps to the view's declared height and
 * unlocks it. Tapping the spinner, or the end of the reset animation, asks the listener for a
 * refresh, flagged as manual or not.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class EasyBlockCaptchaLayout extends RelativeLayout implements View.OnClickListener,
        TextSeekBar.ProgressListener {
    private TextSeekBar seekBar;
    private EasySeekCaptchaView seekView;
    private View loadingView;
    private LoadingView loadingProgress;
    private int initialOffset;
    private SeekCaptchaListener listener;
    private TextView countdownText;
    private int countdown = 3;
    /**
     * Runs 3000 ms in steps of 1000 ms. Each tick shows the current count and then decrements it,
     * and onFinish swaps the countdown text back for the spinner.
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

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyBlockCaptchaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the inflated views as children of this layout.
        View root = LayoutInflater.from(getContext())
                .inflate(ResourceUtils.getLayoutId("m4399_ope_easy_block_captcha_view"), this);

        seekBar = (TextSeekBar) root.findViewById(ResourceUtils.getId("seek_captcha_bar"));
        seekView = (EasySeekCaptchaView) root.findViewById(ResourceUtils.getId("seek_captcha_view"));
        loadingView = root.findViewById(ResourceUtils.getId("seek_captcha_loading_view"));
        loadingProgress = (LoadingView) root.findViewById(ResourceUtils.getId
                ("seek_captcha_refresh_progress"));
        countdownText = (TextView) root.findViewById(ResourceUtils.getId
                ("seek_captcha_refresh_countdown"));

        loadingProgress.setOnClickListener(this);

        seekBar = (TextSeekBar) findViewById(ResourceUtils.getId("seek_captcha_bar"));

        // getW() is the declared layout_width, not a measured width, so the seek view needs an
        // exact width. For example, a width of 480 gives barMargin 40, initialOffset 20 and a bar
        // maximum of 440.
        int barMargin = seekView.getW() / 12;
        seekView.setInitialOffset(barMargin);
        // The bar starts 20 below the seek view's lower clamp, which setOffset raises to zero
        // displacement.
        initialOffset = barMargin - 20;

        seekBar.setMax(seekView.getW() - barMargin);
        seekBar.setProgress(initialOffset);
        seekBar.setListener(this);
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

    public interface SeekCaptchaListener {
        void onRefresh(boolean manually);

        void onOffsetChanged(int progress);
    }

    @Override
    public void onProgressChanged(int progress) {
        // setOffset clamps the raw progress and subtracts the seek view's initial offset, so the
        // piece moves only inside its allowed range.
        seekView.setOffset(progress);
    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {
        // Map the view offset to the 544-wide captcha image
        int progress = seekView.getOffset() * 544 / seekView.getW();
        if (listener != null) {
            listener.onOffsetChanged(progress);
        }
    }

    /**
     * Puts the layout in the fetching state: the puzzle is hidden and the bar is locked until
     * showBlocks.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        seekView.setVisibility(INVISIBLE);
        seekBar.reset(0);
        seekBar.setTouchable(false);
    }

    /**
     * The bar either jumps or animates back to its start. The listener gets onRefresh(false) only
     * after the piece's own return animation ends.
     */
    public void resetSeek(boolean withAnim) {
        if (!withAnim) {
            seekBar.reset(initialOffset);
        } else {
            seekBar.animateTo(initialOffset);
        }

        seekView.animateToStart(new EasySeekCaptchaView.SeekFinishListener() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void startLoading() {
        loadingProgress.start();
    }

    public void stopLoading() {
        loadingProgress.stop();
    }

    public void showBlocks(CaptchaBitmaps data) {
        loadingView.setVisibility(INVISIBLE);
        seekView.setVisibility(VISIBLE);

        // Mutates the passed CaptchaBitmaps in place. The background is scaled to the declared
        // height and given 6 dp rounded corners, while the piece is only scaled.
        data.activeBitmap = BitmapUtils.scaleToHeight(data.activeBitmap, seekView.getH());
        data.activeBitmap = BitmapUtils.roundCorners(data.activeBitmap, BitmapUtils.dpToPx(getContext(), 6));

        data.normalBitmap = BitmapUtils.scaleToHeight(data.normalBitmap, seekView.getH());

        // setBlocks recycles the previously shown bitmaps and resets the piece to offset 0.
        seekView.setBlocks(data);
        seekBar.setProgress(initialOffset);

        seekBar.setTouchable(true);
    }

    /**
     * Restarting resets the count to 3 so each countdown shows the full sequence.
     */
    public void startCountdown() {
        countdown = 3;
        countdownText.setVisibility(VISIBLE);
        loadingProgress.setVisibility(GONE);
        countdownTimer.start();
    }

    /**
     * Cancelling early restores the spinner in the same way onFinish does.
     */
    public void stopCountdown() {
        countdownTimer.cancel();

        countdownText.setVisibility(GONE);
        loadingProgress.setVisibility(VISIBLE);
    }

    public void setListener(SeekCaptchaListener listener) {
        this.listener = listener;
    }

}
