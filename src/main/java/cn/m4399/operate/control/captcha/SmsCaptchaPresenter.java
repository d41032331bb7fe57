package cn.m4399.operate.control.captcha;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Loads the image code of the current session and verifies it together with the pending SMS
 * request; answers reach the Callback on the main thread.
 */
public class SmsCaptchaPresenter {
    /**
     * The server code for a wrong image code goes to onVerifyFailed; any other code except 200
     * goes to onVerifyError.
     */
    private static final int CODE_WRONG_CAPTCHA = 1001;

    /**
     * One client for every request, so release() can cancel them together.
     */
    private final HttpClient client = new HttpClient();
    private Callback callback;

    public SmsCaptchaPresenter(Callback callback) {
        this.callback = callback;
    }

    public void loadCaptcha() {
        RequestParams params = new RequestParams("state", state());
        client.get(ApiUrls.PIC_CODE, params, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                // A null callback means release() was called, so late answers are dropped.
                if (callback == null) {
                    return;
                }
                // Bytes that do not decode to an image count as a load failure.
                if (bitmap != null) {
                    callback.onCaptchaLoaded(bitmap);
                } else {
                    callback.onCaptchaLoadFailed(ResourceUtils.getString("m4399_ope_error_known"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Logger.debug("[SmsCaptcha] load failed: %s", error);
                if (callback != null) {
                    callback.onCaptchaLoadFailed(ResourceUtils.getString("m4399_ope_error_known"));
                }
            }
        });
    }

    public void verify(String code, String requestId) {
        // The request_id comes from the server's SMS reply; state ties the code to the current
        // session.
        RequestParams params = new RequestParams("code", code, "request_id", requestId, "state", state());
        client.post(ApiUrls.SMS_CAPTCHA_VERIFY, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback == null) {
                    return;
                }
                try {
                    // A body that is not JSON is reported as a verify error.
                    JSONObject json = new JSONObject(responseString);
                    int result = json.optInt("code");
                    if (result == 200) {
                        callback.onVerifySuccess();
                    } else if (result == CODE_WRONG_CAPTCHA) {
                        callback.onVerifyFailed(json.optString("message"));
                    } else {
                        callback.onVerifyError(json.optString("message"));
                    }
                } catch (Exception e) {
                    callback.onVerifyError(ResourceUtils.getString("m4399_ope_error_known"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Logger.debug("[SmsCaptcha] verify failed: %s", error);
                if (callback != null) {
                    callback.onVerifyError(ResourceUtils.getString("m4399_ope_error_known"));
                }
            }
        });
    }

    /**
     * Call this when the view goes away. It cancels requests in flight, interrupting running ones,
     * and drops the callback so nothing answers afterwards.
     */
    public void release() {
        client.cancelAllRequests(true);
        callback = null;
    }

    /**
     * Read on every call, so it follows the current session.
     */
    private static String state() {
        return SdkEnvironment.getInstance().getUserInfo().getState();
    }

    public interface Callback {
        void onVerifySuccess();

        void onVerifyFailed(String msg);

        void onCaptchaLoaded(Bitmap bitmap);

        void onCaptchaLoadFailed(String msg);

        void onVerifyError(String msg);
    }
}
