package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.control.payimpl.sms.CaptchaPayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The SMS captcha pay (id 80): ordering sends the captcha, the player types it and confirms, and
 * the view closes when the pay finishes.
 */
public class CaptchaConfirmView extends DialogFragment {
    private CaptchaPayImpl impl;
    private PayCallback callback;
    private TextView message;
    private EditText input;

    public static CaptchaConfirmView newInstance(CaptchaPayImpl impl, PayCallback callback) {
        CaptchaConfirmView view = new CaptchaConfirmView();
        view.impl = impl;
        view.callback = callback;
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the layout alone fills the dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayout("m4399_rec_captcha_confirm"), container, false);
        message = (TextView) view.findViewById(ResourceUtils.getId("m4399_rec_captcha_message"));
        input = (EditText) view.findViewById(ResourceUtils.getId("m4399_rec_captcha_input"));
        view.findViewById(ResourceUtils.getId("m4399_rec_captcha_confirm")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        impl.validateCaptcha(input.getText().toString());
                    }
                });
        // Registered before requestCaptcha, so impl can call onCaptchaSent and onCaptchaChecked on
        // this view.
        impl.setCaptchaView(this);
        // The captcha is requested as soon as the view is built; this callback ends the flow.
        impl.requestCaptcha(ServerConfigHolder.getInstance(), new PayCallback() {
            @Override
            public void onFinished(PayResult result) {
                // Allows state loss because the pay may finish after the activity has saved its
                // state.
                dismissAllowingStateLoss();
                // The dialog is dismissed first, then the outer callback gets the result.
                callback.onFinished(result);
            }
        });
        return view;
    }

    public void onCaptchaSent(boolean ok, String msg) {
        message.setText(msg + "\n" + getString(ResourceUtils.getStringId("m4399_rec_pay_amount"),
                impl.getPayInfo().getMoney()));
        // Input stays disabled when the captcha could not be sent.
        input.setEnabled(ok);
    }

    public void onCaptchaChecked(boolean ok, int code, String msg) {
        // The player sees the message whether or not the check passed; impl then decides what
        // follows.
        ToastUtils.show(getActivity(), msg);
        impl.onCaptchaResult(ok, code, msg);
    }
}
