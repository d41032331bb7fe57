package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.StatsReporter;
import cn.m4399.recharge.control.flow.PayFlow;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.core.ChannelStore;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment through one channel: checks, order, then a PayResult to the PayCallback.
 */
public abstract class PayImpl {
    protected final FragmentActivity activity;
    /** The channel id; payType is the same id under the web flows' name. */
    protected final int payId;
    protected final int payType;
    protected final ChannelStore.PayConfig payConfig;
    protected ServerConfigHolder payInfo;
    protected String orderId;
    protected PayFlow payFlow;
    private PayCallback callback;
    private String storedOrder;

    public PayImpl(FragmentActivity activity, int id) {
        this.activity = activity;
        payId = id;
        payType = id;
        // ChannelStore must have parsed a config for this id before construction, because startPay
        // reads payConfig directly.
        payConfig = ConfigHolder.forChannel(id);
    }

    /**
     * The info and callback are stored before startPay, since the order, query and finish steps
     * read them.
     */
    public void pay(ServerConfigHolder payInfo, PayCallback callback) {
        this.payInfo = payInfo;
        this.callback = callback;
        startPay();
    }

    /**
     * @return true when the pay stops here (a restriction notice or not payable) or has been
     * taken over by the subclass
     */
    protected boolean startPay() {
        // A restricted channel only shows its notice. The callback is not called on this path.
        if (payConfig.isRestricted()) {
            showNotice(payConfig.channel.notice);
            return true;
        }
        // Subclasses override startPay and carry on with the order only when super returns false.
        return !isPayable();
    }

    protected boolean checkPrecondition() {
        return true;
    }

    protected boolean isPayable() {
        return checkPrecondition();
    }

    protected void showNotice(String notice) {
        Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every order request carries pay_id plus these seven fields, copied from the pay info under
     * the same names.
     */
    protected RequestParams buildParams(String id, ServerConfigHolder info) {
        RequestParams params = new RequestParams();
        params.put("pay_id", id);
        for (String key : new String[]{"uid", "token", "game_union", "je", "merch", "extras", "server"}) {
            params.put(key, info.get(key));
        }
        return params;
    }

    /**
     * Keeps the order id the result query and the cancel go by.
     */
    protected void storeOrder() {
        // Must run after orderId is set, because queryResult and cancelOrder send storedOrder, not
        // orderId.
        storedOrder = orderId;
        Logger.debug("Order of pay " + payId + ": " + storedOrder);
    }

    /**
     * Sends the request params, the HTTP code and the error body to the "pay.order" report. A JSON
     * error only prints its stack trace.
     */
    protected void reportOrderFailure(RequestParams params, JSONObject response, int code) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("params", params.toString());
            detail.put("response", new JSONObject().put("statusCode", code).put("errorResponse", response));
            StatsReporter.report("pay.order", detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void finishWith(PayResult result) {
        Logger.debug("Pay finished: " + result);
        // The callback is the one set by pay(), so pay() must have run before any result is
        // finished.
        callback.onFinished(result);
    }

    /**
     * Subclasses can override this to act on a result. By default the result goes straight to
     * finishWith.
     */
    protected void deliverResult(PayResult result) {
        finishWith(result);
    }

    /**
     * Shows the message first, then reports FAILED with the current orderId, which may still be
     * null if no order was made.
     */
    protected void onPayError(String message) {
        showNotice(message);
        finishWith(new PayResult(payId, PayResult.FAILED, message, orderId, null));
    }

    /**
     * Asks the server for the order's state: paid gives 9000, unpaid the flow's code, a failed
     * fetch 3003.
     */
    protected void queryResult() {
        RequestParams params = new RequestParams();
        params.put("order", storedOrder);
        params.put("uid", payInfo.getUid());
        params.put("token", payInfo.getToken());
        // The progress dialog shows the parsing-result text while the query runs.
        new ProgressRequest<JSONObject>(activity, new PayOrderJsonRequest(ApiUrls.PAY_QUERY, params),
                new ProgressRequest.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject data) {
                        // A successful reply with order_stat "1" gives SUCCESS. With "0" under
                        // SmsPayControl it gives ON_PROCESS. No reply gives FAILED_FETCH_RESULT.
                        // payFlow must be set before the reply arrives.
                        int status = !success || data == null ? PayResult.FAILED_FETCH_RESULT
                                : "1".equals(data.optString("order_stat")) ? PayResult.SUCCESS : payFlow.unpaidCode();
                        finishWith(new PayResult(payId, status, resultMessage(status), orderId, null));
                    }
                }).execute(stringOf("m4399_rec_on_parsing_result"));
    }

    protected void cancelOrder() {
        RequestParams params = new RequestParams();
        params.put("order", storedOrder);
        new ProgressRequest<JSONObject>(activity, new PayOrderJsonRequest(ApiUrls.PAY_CANCEL, params),
                new ProgressRequest.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String message, JSONObject data) {
                        Logger.debug("Cancel order " + params + ": " + code + ", " + message);
                    }
                }).execute(0, null);
    }

    protected String stringOf(String name) {
        return ResourceUtils.getString(name);
    }

    protected String resultMessage(int code) {
        return PayResult.describe(code);
    }

    public interface PayImplCreator {
        PayImpl newInstance(FragmentActivity activity, int id);
    }
}
