package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.CaptchaLoader;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Binds a phone to the signed-in account: phone, picture code, SMS code, submit. Bound → 1,
 * leaving → 0, network failure → -3; a refused code stays on the screen with a toast.
 */
public class BindPhoneDialog extends Dialog {
    private final OperateCenter.OnPhoneBindResultListener listener;
    private final CaptchaLoader loader = new CaptchaLoader();
    private EditText phoneEdit;

    public BindPhoneDialog(Context context, final OperateCenter.OnPhoneBindResultListener listener) {
        super(context, ResourceUtils.getStyle("m4399ActivityTheme"));
        this.listener = listener;
        // The dialog can be left only by the close control or back, and both go through cancel, so
        // the listener hears 0.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onPhoneBindResult(0, ResourceUtils.getString("m4399_ope_bind_cancelled"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout("m4399_ope_bind_phone_dialog"));
        phoneEdit = (EditText) findViewById(ResourceUtils.getId("m4399_ope_bind_phone"));
        final EditText picCodeEdit = (EditText) findViewById(ResourceUtils.getId("m4399_ope_bind_pic_code"));
        final EditText smsCodeEdit = (EditText) findViewById(ResourceUtils.getId("m4399_ope_bind_sms_code"));
        final PicCodeView picCodeView = (PicCodeView) findViewById(ResourceUtils.getId("m4399_ope_bind_pic_view"));
        final SendSmsButton smsButton = (SendSmsButton) findViewById(ResourceUtils.getId("m4399_ope_bind_send_sms"));
        // The picture code loads once here; tapping the image fetches a new one from the same
        // loader.
        picCodeView.loadCode(loader);
        picCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picCodeView.loadCode(loader);
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone the code goes to stays fixed until the countdown ends or sending fails.
                phoneEdit.setEnabled(false);
                // The nick is read from the signed-in user, so user info must be set before this
                // dialog shows.
                smsButton.requestSmsCode(loader, phoneEdit.getText().toString().trim(),
                        SdkEnvironment.getInstance().getUserInfo().getNick(), new SendSmsButton.CountdownListener() {
                            @Override
                            public void onCountdownFinished() {
                                phoneEdit.setEnabled(true);
                            }
                        });
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_bind_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is read from the field again at submit time, not kept from sending;
                // the field stays disabled during the countdown, which keeps the two equal.
                submit(picCodeEdit.getText().toString().trim(), smsCodeEdit.getText().toString().trim());
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_bind_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void submit(String picCode, String smsCode) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("phone", phoneEdit.getText().toString().trim());
        params.put("sms_code", smsCode);
        params.put("pic_code", picCode);
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.BIND_PHONE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optInt("code") == 200) {
                    // Marked bound before the listener runs, so the listener already sees the
                    // bound state.
                    userInfo.setPhoneBound(1);
                    // dismiss, not cancel, so the cancel listener does not also report 0.
                    dismiss();
                    listener.onPhoneBindResult(1, response.optString("message"));
                } else {
                    ToastUtils.show(getContext(), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                // dismiss, not cancel, so only -3 is reported, never 0 as well.
                dismiss();
                listener.onPhoneBindResult(-3, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
