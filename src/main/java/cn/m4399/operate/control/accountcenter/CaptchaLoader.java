package cn.m4399.operate.control.accountcenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.widget.captcha.SMSCaptchaDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The phone-binding codes of the signed-in session: the picture code image and the SMS code.
 * Answers arrive on the main thread.
 */
public class CaptchaLoader {

    /**
     * ok false always comes with a null bitmap and a generic error message.
     */
    public interface CaptchaCallback {
        void onResult(boolean ok, Bitmap bitmap, String message);
    }

    public interface SmsCallback {
        void onSmsSent(boolean success, String msg);
    }

    public void load(final CaptchaCallback cb) {
        // The image belongs to the current session's state, read when the call is made.
        RequestParams params = new RequestParams("state", SdkEnvironment.getInstance().getUserInfo().getState());
        new HttpClient().get(ApiUrls.PIC_CODE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // decodeByteArray returns null for bytes that are not an image, so ok can be true
                // with a null bitmap.
                cb.onResult(true, BitmapFactory.decodeByteArray(body, 0, body.length), "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                cb.onResult(false, null, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }

    /**
     * When the server first wants an image code (its reply names a request_id), the image-code
     * dialog comes up; once it is passed the SMS is asked for again.
     */
    public void sendSms(final String mobile, final String realName, final SmsCallback cb) {
        RequestParams params = new RequestParams();
        params.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
        params.put("phone", mobile);
        params.put("realname", realName);
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.SMS_CODE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // A reply without result gives an empty request_id, which counts as a plain
                // failure.
                String requestId = result == null ? "" : result.optString("request_id");
                // Code 200 succeeds even when a request_id is also present.
                if (response.optInt("code") == 200) {
                    cb.onSmsSent(true, response.optString("message"));
                } else if (TextUtils.isEmpty(requestId)) {
                    cb.onSmsSent(false, response.optString("message"));
                } else {
                    // The dialog attaches to the game's current activity, not to a context passed
                    // in.
                    SMSCaptchaDialog dialog = new SMSCaptchaDialog(SdkEnvironment.getInstance().getCurrentActivity());
                    dialog.setRequestId(requestId);
                    dialog.setListener(new SMSCaptchaDialog.SmsCaptchaListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling reports the message of the first reply.
                            cb.onSmsSent(false, response.optString("message"));
                        }

                        @Override
                        public void onConfirm() {
                            // Repeats the whole request with the same inputs and callback, so cb
                            // hears only the repeated request's answer.
                            sendSms(mobile, realName, cb);
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                cb.onSmsSent(false, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
