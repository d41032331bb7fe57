/*
 * Runs a captcha payment in two steps. requestCaptcha starts the pay flow, which asks for SEND_SMS
 * and then requests an order with the phone number added; onOrderReceived tells captchaView
 * whether a captcha was sent, or finishes with a failure. validateCaptcha posts the entered code
 * to the ac=wocode endpoint and reports to captchaView with 4 for success, 5 for a wrong captcha,
 * 6 for network errors and 7 for other failures. onCaptchaResult then either queries the result or
 * finishes. setCaptchaView must be called first, because every callback uses captchaView without a
 * null check.
 */
package cn.m4399.recharge.control.payimpl.sms;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.core.Account;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.CaptchaConfirmView;
import cn.m4399.recharge.utils.common.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Captcha payment implementation. The caller should give the captcha to SDK.
 */
public class CaptchaPayImpl extends BasePayImpl {
    /**
     * Receives the captcha-sent and captcha-checked callbacks; it is never null-checked.
     */
    private CaptchaConfirmView captchaView;
    /**
     * 4 is passed on success, 7 on general failure, and failureCode - 2 (5) on a wrong captcha.
     */
    private final int successCode = 4;
    private final int failureCode = 7;

    public CaptchaPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
    }

    public void setCaptchaView(CaptchaConfirmView v) {
        captchaView = v;
    }

    public ServerConfigHolder getPayInfo() {
        return payInfo;
    }

    @Override
    protected RequestParams buildParams(String id, ServerConfigHolder payInfo) {
        // Every captcha order request carries the account phone on top of the common parameters.
        RequestParams p = super.buildParams(id, payInfo);
        // As a captcha payment, phone is always required. Add it.
        p.put("phone", Account.getPhone());
        return p;
    }

    /**
     * Request the order for captcha payment; the server then sends the captcha.
     *
     * @param payInfo His payment args prepared.
     * @param callback The task to do after requesting the order.
     */
    public void requestCaptcha(ServerConfigHolder payInfo, PayCallback callback) {
        // The request goes through BasePayImpl.pay, so it waits for the SEND_SMS permission like
        // other SMS payments.
        pay(payInfo, callback);
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        // A missing "code" defaults to 0 and is treated as a failure. On success the payment stays
        // open and waits for validateCaptcha.
        if (data.optInt("code", 0) == 200) {
            captchaView.onCaptchaSent(true, stringOf("m4399_rec_sms_get_captcha_success"));
        } else {
            // Show error message and return.
            String customerPhone = stringOf("m4399_rec_sms_hint_prefix") + ConfigHolder.forChannel(payId).service.contact;
            // The failure result carries a customer-service hint built from the channel's contact.
            String message = stringOf("m4399_rec_sms_get_captcha_failed");
            finishWith(new PayResult(payId, PayResult.FAILED, message, orderId, customerPhone));
        }
    }

    public void validateCaptcha(String captcha) {
        // A new HTTP client is created for each validation.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // orderId is the one stored by the earlier order request, so validation is only meaningful
        // after requestCaptcha got an order.
        params.put("order", orderId);
        params.put("token", payInfo.getToken());
        params.put("uid", payInfo.getUid());
        // For different union for different games.
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("code", captcha);

        Logger.debug(ApiUrls.PAY_NOTIFY + "?ac=wocode");
        client.post(ApiUrls.PAY_NOTIFY + "?ac=wocode", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Logger.debug(
                                "validateCaptcha, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");

                        // A null body is treated as a network error, code 6.
                        if (response == null) {
                            captchaView.onCaptchaChecked(false, 6, stringOf("m4399_rec_sms_validate_captcha_network_error"));
                        } else {
                            // Success if have a {'stat': 'success'}, otherwise failure.
                            if (response.optString("stat", "").equals("success")) {
                                captchaView.onCaptchaChecked(true, successCode, stringOf("m4399_rec_sms_validate_captcha_success"));
                            } else {
                                // A missing or JSON-null "error_msg" falls back to the generic
                                // validation-failed text.
                                String serverMessage = "";
                                if (response.isNull("error_msg")) {
                                    serverMessage = stringOf("m4399_rec_sms_validate_captcha_failed");
                                } else {
                                    serverMessage = response.optString("error_msg", "");
                                }

                                if (response.isNull("code")) {
                                    captchaView
                                            .onCaptchaChecked(false, failureCode, serverMessage);
                                } else {
                                    // The code is compared as text; a missing or non-integer code
                                    // becomes "0". Example: {"stat":"fail","code":110120} gives
                                    // "110120", so code 5 and the wrong-captcha tip are sent.
                                    String code = response.optInt("code", 0) + "";
                                    if (code.equals("110120")) {
                                        // Input captcha error.
                                        captchaView
                                                .onCaptchaChecked(false, failureCode - 2, stringOf("m4399_rec_sms_captcha_error_tip"));
                                    } else {
                                        captchaView
                                                .onCaptchaChecked(false, failureCode, serverMessage);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                JSONObject errorResponse) {
                        Logger.debug(
                                "validateCaptcha, onFailure: [ statusCode=" + statusCode + ", response=" + errorResponse + "]");
                        // Both failure overloads report the same network error, code 6, whether
                        // the error body parsed as JSON or as text.
                        captchaView.onCaptchaChecked(false, 6, stringOf("m4399_rec_sms_validate_captcha_network_error"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response,
                                                Throwable throwable) {
                        Logger.debug(
                                "validateCaptcha, onFailure: [ statusCode=" + statusCode + ", response=" + response + "]");
                        captchaView.onCaptchaChecked(false, 6, stringOf("m4399_rec_sms_validate_captcha_network_error"));
                    }
                });
    }

    /**
     * Only a checked captcha starts the result query, and only failureCode 7 finishes the payment;
     * codes 5 and 6 leave it unfinished.
     */
    public void onCaptchaResult(boolean isChecked, int resultCode, final String message) {
        if (isChecked) {
            queryResult();
        } else if (resultCode == failureCode) {
            String customer = stringOf("m4399_rec_sms_hint_prefix") + ConfigHolder.forChannel(payId).service.contact;
            finishWith(new PayResult(payId, PayResult.FAILED, message, orderId, customer));
        }
    }

    /**
     * create returns the concrete type, so callers can reach setCaptchaView and validateCaptcha
     * without a cast.
     */
    public static class Factory implements PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return create(activity, id);
        }

        public CaptchaPayImpl create(FragmentActivity activity, int id) {
            return new CaptchaPayImpl(activity, id);
        }
    }
}
