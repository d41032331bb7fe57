package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.User;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server whether the cached session is still alive; alive signs the user in again.
 * Always answers, so init can finish.
 */
public class SessionChecker {

    /**
     * @param clearOnRefusal whether a session the server refuses is cleared from the cache
     */
    public void check(Context context, final boolean clearOnRefusal, final Callback callback) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        // No cached state: fails at once with code -1 and sends no request.
        if (TextUtils.isEmpty(userInfo.getState())) {
            callback.onFailure(-1, "", "");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("gamekey", SdkEnvironment.getInstance().getGameInfo().getGameKey());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        // Passing the context lets AsyncHttpClient cancel this request by context.
        new HttpClient().post(context, ApiUrls.SESSION_CHECK, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // Needs both code 200 and a result. loadAndSave stores the refreshed session
                // before the user is handed on.
                if (response.optInt("code") == 200 && result != null) {
                    callback.onSuccess(userInfo.loadAndSave(result).toUser());
                } else {
                    // A refused session stays cached unless clearOnRefusal is set.
                    if (clearOnRefusal) {
                        userInfo.clear();
                    }
                    callback.onFailure(response.optInt("code"), response.optString("message"), "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network failures never clear the cache. The message is the throwable's text, or
                // "null" when there is none.
                callback.onFailure(statusCode, String.valueOf(throwable), "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(statusCode, String.valueOf(throwable), "");
            }
        });
    }

    /**
     * ext is always an empty string from this class.
     */
    public interface Callback {
        void onSuccess(User user);

        void onFailure(int code, String msg, String ext);
    }
}
