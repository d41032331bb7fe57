package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

/**
 * A POST to the recharge server: its URL, its params, and how the reply's "result" becomes T.
 */
public abstract class ApiRequest<T> {
    public final String url;
    public final RequestParams params;

    protected ApiRequest(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    /**
     * result may be null or any JSON value, and it arrives on failed replies too.
     */
    public abstract T convert(Object result);
}
