/*
 * Shows a captcha image, with a spinner in its place while a CaptchaLoader fetches it. loadCode
 * disables the view and shows the spinner; the loader callback then hides the spinner and either
 * shows the bitmap or shows the message as a toast. isEnabled() is false only while a load is
 * pending.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.control.accountcenter.CaptchaLoader;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class PicCodeView extends RelativeLayout {

    private ProgressBar mProgressBar;
    private ImageView codeImage;

    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        View layoutView = LayoutInflater.from(context).inflate(ResourceUtils
                .getLayout("m4399_ope_pic_code_loading"), this);
        mProgressBar = (ProgressBar) layoutView.findViewById(ResourceUtils.getId("phone_bind_loading"));
        codeImage = (ImageView) layoutView.findViewById(ResourceUtils.getId("phone_bind_pic_code_img"));
    }

    /**
     * Hides the old image with GONE so a stale captcha is not shown during the reload.
     */
    public void showLoading() {
        this.setEnabled(false);
        mProgressBar.setVisibility(VISIBLE);
        codeImage.setVisibility(GONE);
    }

    /**
     * Leaves codeImage untouched, so after a failed load it stays GONE and only the spinner
     * disappears.
     */
    public void hideLoading() {
        this.setEnabled(true);
        mProgressBar.setVisibility(GONE);
    }

    public void showCode(Bitmap b) {
        this.setEnabled(true);
        codeImage.setImageBitmap(b);
        codeImage.setVisibility(VISIBLE);
    }

    /**
     * Each call starts a new load, and results are not matched to calls, so the last callback to
     * arrive decides what is shown.
     */
    public void loadCode(CaptchaLoader loader) {
        showLoading();
        loader.load(new CaptchaLoader.CaptchaCallback() {
            @Override
            public void onResult(boolean result, final Bitmap bitmap, String message) {
                // Returns before touching any child view when the view has no context.
                if (getContext() == null) {
                    return;
                }

                if (result) {
                    hideLoading();
                    showCode(bitmap);
                } else {
                    // On failure the spinner goes and the view is enabled again, so a tap retries.
                    hideLoading();
                    ToastUtils.show(getContext(), message);
                }
            }
        });
    }
}
