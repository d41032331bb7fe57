package cn.m4399.operate.core;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the SDK config for the game key: the game's values go into LoginSession, and the settings
 * (operate_config, pay_config) go to the callback on the main thread.
 */
public class ConfigLoader {
    private final Context context;

    public ConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * @param refresh whether to fetch now; every caller does (true)
     */
    public void load(boolean refresh, final ConfigCallback callback) {
        RequestParams params = new RequestParams();
        params.put("gamekey", SdkEnvironment.getInstance().getGameInfo().getGameKey());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(context, ApiUrls.CONFIG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // A reply counts only when it has code 200 and a result object. Otherwise the
                // server's message is logged.
                if (response.optInt("code") != 200 || result == null) {
                    Logger.error("Load config failed: " + response.optString("message"));
                    callback.onFailure();
                    return;
                }
                // The game values go into the session before the callback runs, so the callback
                // already sees them.
                SdkEnvironment.getInstance().getGameInfo().applyConfig(result.optJSONObject("game"));
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure forms, a JSON body or plain text, end in the same onFailure without
                // details.
                callback.onFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure();
            }
        });
    }

    /**
     * onSuccess receives the whole result object, game included.
     */
    public interface ConfigCallback {
        void onSuccess(JSONObject settings);

        void onFailure();
    }
}
