package cn.m4399.recharge.control.request;

import cn.m4399.operate.core.ApiUrls;
import com.loopj.android.http.RequestParams;

/**
 * The youbi balance, as a numeric string.
 */
public class YoubiRequest extends ApiRequest<String> {

    public YoubiRequest(RequestParams params) {
        super(ApiUrls.YOUBI_BALANCE, params);
    }

    @Override
    public String convert(Object result) {
        // A numeric result becomes its string form, so 12.5 gives "12.5".
        return result == null ? null : result.toString();
    }
}
