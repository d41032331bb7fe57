package cn.m4399.recharge.core;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * POSTs a request, optionally under a progress dialog, and reads the reply envelope
 * {code, message, result}: code 200 is success; result goes to the callback converted by the
 * request, on failure too. Callbacks arrive on the thread that executes (the main thread).
 */
public class ProgressRequest<T> {
    public static final int FLAG_PROGRESS = 1;
    /** With FLAG_PROGRESS: the dialog can't be cancelled. */
    public static final int FLAG_MODAL = 2;

    private final Context context;
    private final ApiRequest<T> request;
    private final ResponseCallback<T> callback;

    public ProgressRequest(Context context, ApiRequest<T> request, ResponseCallback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public void execute(String msg) {
        execute(FLAG_PROGRESS, msg);
    }

    public void execute(int flags, String msg) {
        // Without FLAG_PROGRESS no dialog is shown: flags 0 runs silently, and flags 3 shows a
        // dialog that can't be cancelled.
        final FtnnProgressDialog dialog = (flags & FLAG_PROGRESS) == 0 ? null : new FtnnProgressDialog(context, msg);
        if (dialog != null) {
            // Cancelling the dialog only closes it. The request and its callback still run.
            dialog.setCancelable((flags & FLAG_MODAL) == 0);
            dialog.show();
        }
        Logger.debug("Request " + request.url + ": " + request.params);
        new HttpClient().post(request.url, request.params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismiss();
                // A missing code reads as 0, so a reply without a code is a failure. Its result is
                // still converted and passed on.
                int code = response.optInt("code");
                callback.onResponse(code == 200, code, response.optString("message"),
                        request.convert(response.opt("result")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Every transport failure, whatever its HTTP status, is reported as NO_NETWORK
                // with null data.
                onFailed(String.valueOf(throwable));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailed(String.valueOf(throwable));
            }

            private void onFailed(String reason) {
                dismiss();
                Logger.debug("Request " + request.url + " failed: " + reason);
                callback.onResponse(false, PayResult.NO_NETWORK, PayResult.describe(PayResult.NO_NETWORK), null);
            }

            private void dismiss() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public interface ResponseCallback<T> {
        void onResponse(boolean success, int code, String message, T data);
    }
}
