/*
 * Shows a modal dialog that asks for the code in a picture captcha and delegates loading and
 * checking to an SmsCaptchaPresenter. Each show clears the input and error and loads a fresh
 * picture. The picture area switches between the image, a disabled loading text, and an enabled
 * failure text that retries when tapped. Confirm sends the typed code with the requestId set by
 * the caller. On success the SmsCaptchaListener is notified and the dialog closes; a rejected code
 * reloads the picture and shows the error, and a verify error shows a toast and closes.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.control.captcha.SmsCaptchaPresenter;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class SMSCaptchaDialog extends Dialog implements View.OnClickListener, SmsCaptchaPresenter.Callback {
    private EditText codeInput;
    private ImageView picView;
    private TextView picLoadingView;
    private View confirmLoading;
    private View errorText;
    private SmsCaptchaPresenter presenter;
    private SmsCaptchaListener listener;
    private String requestId;
    private Button confirmButton;

    public SMSCaptchaDialog(Context context) {
        this(context, ResourceUtils.getStyleId("m4399_verify_dialog_style"));
    }

    private SMSCaptchaDialog(Context context, int theme) {
        super(context, theme);
        // Inflated with no parent, so setContentView supplies the layout parameters.
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_verify_sms_dialog"), null);
        bindViews(root);
        setContentView(root);
        // Outside taps do not close the dialog; only the cancel button or a verify outcome does.
        setCanceledOnTouchOutside(false);
    }

    private void bindViews(View root) {
        codeInput = (EditText) root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_editor"));
        picView = (ImageView) root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_pic_view"));
        picLoadingView = (TextView) root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_loading_view"));
        errorText = root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_err_text"));
        confirmButton = (Button) root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_loading"));
        // The presenter calls back into this dialog, and the owner ends it through release().
        presenter = new SmsCaptchaPresenter(this);

        root.findViewById(ResourceUtils.getId("m4399_ope_sms_verify_dialog_cancel_btn")).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        picView.setOnClickListener(this);
        picLoadingView.setOnClickListener(this);
    }

    private void refreshCaptcha() {
        presenter.loadCaptcha();
        showPicLoading();
    }

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void hideConfirmLoading() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void showPic() {
        picView.setVisibility(View.VISIBLE);
        picLoadingView.setVisibility(View.GONE);
    }

    private void showPicLoading() {
        picView.setVisibility(View.GONE);
        picLoadingView.setVisibility(View.VISIBLE);
        // Disabled while a load is pending, so tapping the text does not start another one.
        picLoadingView.setEnabled(false);
        picLoadingView.setText(ResourceUtils.getString("m4399_ope_verify_loading_text"));
    }

    private void showPicLoadFailed() {
        picView.setVisibility(View.GONE);
        picLoadingView.setVisibility(View.VISIBLE);
        // Enabled on failure, so tapping the text calls refreshCaptcha through onClick.
        picLoadingView.setEnabled(true);
        picLoadingView.setText(ResourceUtils.getString("m4399_ope_verify_loading_fail_text"));
    }

    @Override
    public void show() {
        super.show();

        codeInput.setText("");
        errorText.setVisibility(View.INVISIBLE);
        // Each display fetches a new picture instead of reusing the last one.
        refreshCaptcha();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == ResourceUtils.getId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // The button is hidden behind a spinner until the presenter answers, so it cannot be
            // pressed twice.
            showConfirmLoading();
            // requestId is passed exactly as last set by setRequestId.
            presenter.verify(codeInput.getText().toString(), requestId);
        } else if (vId == ResourceUtils.getId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // The dialog closes before the listener hears of the cancel.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (vId == ResourceUtils.getId("m4399_ope_sms_verify_pic_view") || vId == ResourceUtils.getId("m4399_ope_sms_verify_loading_view")) {
            refreshCaptcha();
        }
    }

    @Override
    public void onVerifySuccess() {
        hideConfirmLoading();

        if (listener != null) {
            listener.onConfirm();
        }

        dismiss();
    }

    @Override
    public void onVerifyFailed(String msg) {
        hideConfirmLoading();
        // A rejected code always brings a new picture and an empty input. The toast appears only
        // when the message is non-empty.
        refreshCaptcha();

        errorText.setVisibility(View.VISIBLE);
        codeInput.setText("");

        if (!msg.isEmpty()) {
            ToastUtils.show(getContext(), msg);
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap) {
        showPic();
        picView.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaLoadFailed(String msg) {
        // The message is ignored; the failure text comes from a fixed resource.
        showPicLoadFailed();
    }

    @Override
    public void onVerifyError(String msg) {
        ToastUtils.show(getContext(), msg);

        hideConfirmLoading();
        // Unlike a rejected code, an error closes the dialog without notifying the listener.
        dismiss();
    }

    public interface SmsCaptchaListener {
        void onCancel();

        void onConfirm();
    }

    public void setListener(SmsCaptchaListener listener) {
        this.listener = listener;
    }

    public void release() {
        presenter.release();
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
