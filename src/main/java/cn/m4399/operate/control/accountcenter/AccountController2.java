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
 * Activates the signed-in account with an activation code.
 */
public class AccountController2 {

    public interface ActivationCallback {
        void onResult(boolean ok, String message);
    }

    public void activate(String code, final ActivationCallback cb) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("state", userInfo.getState());
        params.put("uid", userInfo.getUid());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());

        new HttpClient().post(ApiUrls.ACTIVATION, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                boolean ok = response.optInt("code") == 200;
                if (ok) {
                    userInfo.setActivated(true);
                    userInfo.setVipState(response.optJSONObject("result").optInt("vip_state"));
                }
                cb.onResult(ok, response.optString("message"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                cb.onResult(false, ResourceUtils.getString("m4399_ope_error_known"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                cb.onResult(false, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
