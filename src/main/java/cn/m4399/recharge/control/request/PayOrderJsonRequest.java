package cn.m4399.recharge.control.request;

import cn.m4399.operate.core.ApiUrls;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * A request whose result is a JSON object, by default the order of a channel.
 */
public class PayOrderJsonRequest extends ApiRequest<JSONObject> {

    /**
     * Defaults to the order URL; the query and cancel requests pass their own.
     */
    public PayOrderJsonRequest(RequestParams params) {
        this(ApiUrls.PAY_ORDER, params);
    }

    public PayOrderJsonRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    public JSONObject convert(Object result) {
        // A result that isn't a JSON object, such as a string or an array, becomes null.
        return result instanceof JSONObject ? (JSONObject) result : null;
    }
}
