/*
 * Runs a payment through a web page. startPay asks the server for an order, keeps its order id and
 * passes the reply to showPayDialog, which subclasses implement to show a page. The shared
 * listener is handed to that page. A captured URL goes to loadUrl, which fetches a JSON result and
 * passes it to onPayResult, while direct results and leaving the page are turned straight into
 * PayResult objects. Each of these results goes to deliverResult, and orderId, set from the order
 * reply, is read by all of them.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.core.StatsReporter;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.control.flow.impl.WebPayControl;
import cn.m4399.recharge.control.request.PayOrderRequest;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayPageListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebPayImpl extends PayImpl {

    /**
     * Set when a loadUrl request starts and dismissed when it finishes; each new request
     * overwrites it.
     */
    protected FtnnProgressDialog progressDialog;
    /**
     * Subclasses hand this to their dialogs. Each callback reads orderId and payType only when it
     * runs, so it relies on startPay's order reply having set orderId first.
     */
    protected PayPageListener listener = new PayPageListener() {

        @Override
        public void onUrlCaptured(String url) {
            loadUrl(url);
        }

        @Override
        public void onResult(int code, String msg) {
            // Tips are an empty string here, while results from a failed fetch carry null tips.
            PayResult result = new PayResult(payType, code, msg, orderId, "");
            deliverResult(result);
        }

        @Override
        public void onLeaveWap() {
            // Leaving the page is reported as REDIRECT, which PayResult.isPending counts as still
            // pending rather than failed.
            PayResult result = new PayResult(payType, PayResult.REDIRECT,
                    ResourceUtils.getString("m4399_rec_result_leave_wap"), orderId, "");
            deliverResult(result);
        }
    };

    public BaseWebPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        // Subclasses may replace this flow after calling this constructor.
        payFlow = new WebPayControl();
    }

    @Override
    public boolean startPay() {
        // When the parent's startPay returns true, no order is requested and true is returned at
        // once.
        if (super.startPay()) {
            return true;
        }

        // Kept final so the failure branch of the callback can add these params to its report.
        final RequestParams params = buildParams(String.valueOf(payType), payInfo);
        // The request runs asynchronously behind a progress dialog that shows the processing text
        // passed to execute.
        new ProgressRequest<String>(activity, new PayOrderRequest(params),
                new ProgressRequest.ResponseCallback<String>() {
                    @Override
                    public void onResponse(boolean success, int code, String msg, String response) {
                        // 请求服务器分配该笔充值的计费信息
                        if (success) {
                            // 显示提取到的数据
                            orderId = NumberUtils.substringBetween(response, "order=", "&");
                            // Runs after orderId is read from the reply text between the order=
                            // and & markers, and before the dialog opens, so every later result
                            // carries that id.
                            storeOrder();

                            // The whole reply text is passed on, and WebPayDialogImpl opens it as
                            // the page URL.
                            showPayDialog(payType, response);
                        } else {
                            try {
                                // Builds the failure report: the request params plus a nested
                                // string holding the status code, error message and reply, sent
                                // under pay.order.
                                JSONObject jo = new JSONObject();

                                jo.put("params", params.toString());
                                RequestParams rp = new RequestParams();
                                rp.put("statusCode", code);
                                rp.put("errorResponse", msg);
                                rp.put("url", response);
                                jo.put("response", rp.toString());
                                StatsReporter.report("pay.order", jo);
                            } catch (JSONException jsone) {
                                // A JSON error only loses the report; the result below is still
                                // delivered.
                                jsone.printStackTrace();
                            }
                            // A repeated order gets the shared REPEAT_ORDER result, and any other
                            // failure goes to onPayError with the server message.
                            if (code == PayResult.REPEAT_MARK) {
                                // 重复下单
                                deliverResult(PayResult.REPEAT_ORDER);
                            } else {
                                onPayError(msg);
                            }
                        }
                    }
                }).execute(ResourceUtils.getString("m4399_rec_on_processing"));
        // Returns true at once; the outcome arrives later through the callback.
        return true;
    }

    protected abstract void onPayResult(String url, JSONObject response);

    /**
     * Fetches the captured URL as JSON. A parsed body goes to onPayResult together with the same
     * URL, because subclasses also read the URL text, and any failure becomes FAILED_FETCH_RESULT.
     */
    protected void loadUrl(final String url) {
        Logger.log("WebPayImpl, onCaptureAcDisplayUrl: " + url);
        new AsyncHttpClient().get(url, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                progressDialog = FtnnProgressDialog.createAndShow(activity,
                        stringOf("m4399_rec_on_parsing_result"));
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log("onCaptureAcDisplayUrl, onSuccess: " + "[ statusCode="
                        + statusCode + ", response=" + response + "]");
                onPayResult(url, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log("onCaptureAcDisplayUrl, onFailure: " + "[ statusCode="
                        + statusCode + ", errorResponse=" + errorResponse + "]");
                onFetchFailed();
            }

            // Both failure overloads, one for JSON error bodies and one for plain-text bodies, end
            // in the same result.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log("onCaptureAcDisplayUrl, onFailure: " + "[ statusCode="
                        + statusCode + ", responseString=" + responseString
                        + "]");
                onFetchFailed();
            }

            private void onFetchFailed() {
                // Uses the described FAILED_FETCH_RESULT text, null tips and whatever order id the
                // order step stored.
                PayResult result = new PayResult(payType, PayResult.FAILED_FETCH_RESULT,
                        PayResult.describe(PayResult.FAILED_FETCH_RESULT), orderId, null);
                deliverResult(result);
            }
        });
    }

    /**
     * Receives the raw order reply from startPay and must show a page wired to a listener.
     */
    public abstract void showPayDialog(int payType, String data);

}
