package cn.m4399.recharge.core;

import android.content.Context;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pay config: the account centre's target channel and the excluded channels. It comes with
 * the init config or from the pay-config endpoint.
 */
public class RechargeConfig {
    /**
     * Created lazily on first getInstance; load writes into this one shared object.
     */
    private static RechargeConfig instance;

    private int recTarget;

    public static synchronized RechargeConfig getInstance() {
        if (instance == null) {
            instance = new RechargeConfig();
        }
        return instance;
    }

    public void load(JSONObject config) {
        // A missing rec_target resets the target to 0 instead of keeping the previous value.
        recTarget = config.optInt("rec_target", 0);
        // Cleared before refilling, so a config without "excluded" leaves no channel excluded.
        ChannelConfig.excludedIds.clear();
        JSONArray excluded = config.optJSONArray("excluded");
        for (int i = 0; excluded != null && i < excluded.length(); i++) {
            ChannelConfig.excludedIds.add(excluded.optInt(i));
        }
    }

    public int getRecTarget() {
        return recTarget;
    }

    /**
     * Asks the server for the pay config; a reply without pay_channels calls no callback.
     */
    public void request(Context context, boolean showProgress, final ConfigCallback callback) {
        RequestParams params = new RequestParams();
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("device", Account.getInstance().getDeviceInfo());
        new ProgressRequest<JSONObject>(context, new PayOrderJsonRequest(ApiUrls.PAY_CONFIG, params),
                new ProgressRequest.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject data) {
                        if (!success) {
                            callback.onError(code, message);
                        } else if (data != null && data.has("pay_channels")) {
                            // load runs before onConfig, so the callback already sees the new
                            // target and exclusions.
                            load(data);
                            callback.onConfig(data);
                        }
                    }
                }).execute(showProgress ? ProgressRequest.FLAG_PROGRESS : 0,
                ResourceUtils.getString("m4399_rec_on_processing"));
    }

    public interface ConfigCallback {
        void onConfig(JSONObject config);

        void onError(int code, String message);
    }
}
