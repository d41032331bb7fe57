package cn.m4399.recharge.control.request;

import cn.m4399.operate.core.ApiUrls;
import com.loopj.android.http.RequestParams;

/**
 * A web pay order; the result is the pay page URL.
 */
public class PayOrderRequest extends ApiRequest<String> {

    public PayOrderRequest(RequestParams params) {
        super(ApiUrls.PAY_ORDER, params);
    }

    @Override
    public String convert(Object result) {
        // Non-string results are turned into text, so a number still yields a string. Only null
        // stays null.
        return result == null ? null : result.toString();
    }
}
