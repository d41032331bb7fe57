/*
 * Sends one analytics event to the stats endpoint as a POST carrying the device JSON, a
 * millisecond timestamp, the action name and the detail object serialized as a string. The work is
 * posted to the main looper, so report can be called from any thread and returns before the
 * request is built. The response handlers only call their super implementations, so success or
 * failure has no effect on the caller.
 */
package cn.m4399.operate.core;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.common.http.HttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class StatsReporter {
    public static void report(final String action, final JSONObject detail) {
        // 避免在非主线程中执行
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                RequestParams params = new RequestParams();
                params.put("device", SdkEnvironment.getInstance().getDeviceJson());
                params.put("timestamp", System.currentTimeMillis());
                params.put("action", action);
                params.put("detail", detail.toString());
                client.post(ApiUrls.REPORT_STATS, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
            }
        });
    }
}
