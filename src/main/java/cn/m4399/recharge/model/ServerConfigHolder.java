package cn.m4399.recharge.model;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.core.RechargeLog;
import cn.m4399.recharge.model.check.AmountChecker;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The params of the current recharge (je, uid, token, game_union, merch, extras, server, ...) and
 * the server config check made with them.
 */
public class ServerConfigHolder {
    /**
     * Created lazily; every caller shares the same params and request.
     */
    private static ServerConfigHolder instance;

    private HashMap<String, String> params = new HashMap<>();
    private RequestParams request;

    public static synchronized ServerConfigHolder getInstance() {
        if (instance == null) {
            instance = new ServerConfigHolder();
        }
        return instance;
    }

    public ServerConfigHolder setParams(HashMap<String, String> params) {
        // Holds the caller's map itself, so later changes to that map show through get.
        this.params = params;
        return this;
    }

    /**
     * Prepares the server config request from the params.
     */
    public ServerConfigHolder loadServerConfig() {
        // Builds a fresh request; start sends whatever the last call built, so params set
        // afterwards go out only after this runs again.
        request = new RequestParams();
        for (String key : new String[]{"uid", "token", "game_union", "je", "server"}) {
            // Keys absent from params are put with a null value.
            request.put(key, get(key));
        }
        return this;
    }

    /**
     * Asks for the server config; on code 200 the answer's success is the checker's verdict on
     * result.min_amount.
     */
    public void start(final ResultCallback callback, final AmountChecker checker) {
        // No context and flags 0, so no progress dialog is shown.
        new ProgressRequest<JSONObject>(null, new PayOrderJsonRequest(ApiUrls.PAY_SERVER_CONFIG, request),
                new ProgressRequest.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject data) {
                        if (success) {
                            // A missing min_amount counts as 0; the saved target is RechargeLog's
                            // last pay id.
                            boolean passed = checker.check(data.optInt("min_amount"), RechargeLog.getSavedTarget());
                            // Code is always 200 on a successful reply, whatever the checker
                            // decides; only passed carries the verdict.
                            callback.onResult(new ApiResult(200, passed, message));
                        } else {
                            callback.onResult(new ApiResult(code, false, message));
                        }
                    }
                }).execute(0, null);
    }

    public String get(String key) {
        return params.get(key);
    }

    public String getUid() {
        return get("uid");
    }

    public String getToken() {
        return get("token");
    }

    public String getMoney() {
        return get("je");
    }

    public String getGoodsName() {
        return get("extras");
    }
}
