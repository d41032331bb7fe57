package cn.m4399.operate.control.accountcenter;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Sends the real name and id number of the signed-in user to the server; success updates the
 * user's real-name state.
 */
public class NameAuthenticator {

    /**
     * success is true only for server code 200; message is the server's text, or a generic error
     * on network failure.
     */
    public interface AuthCallback {
        void onResult(boolean success, String message);
    }

    public void authenticate(String realName, String idNumber, final AuthCallback cb) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("realname", realName);
        params.put("idcard", idNumber);
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.NAME_AUTH, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // result is read only under code 200.
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") == 200) {
                    // The three real-name fields are stored before the callback, so it already
                    // sees the new state; other codes leave them unchanged.
                    userInfo.setIdChecked(result.optBoolean("id_checked"));
                    userInfo.setIdCheckedReal(result.optBoolean("id_checked_real"));
                    userInfo.setIdCardState(result.optInt("idcard_state"));
                }
                // The server's message goes through whether or not the code is 200.
                cb.onResult(response.optInt("code") == 200, response.optString("message"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                cb.onResult(false, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
