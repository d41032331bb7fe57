/*
 * Pays through the QQ wallet app. startPay first lets the base class try the payment, then checks
 * that some app can open the wallet deep link, requests an order from the server behind a progress
 * dialog, stores the returned order id and passes the response to onOrderReceived. onOrderReceived
 * opens the server-supplied mqqapi URL inside the QQ package and asks for the payment result two
 * seconds later. Server failures are reported, then finished either as a repeated order or as a
 * communication error.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.core.StatsReporter;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.control.flow.impl.WebPayControl;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of QQ Wallet external recharge.
 */
public class QQWalletPayImpl extends PayImpl {

    public QQWalletPayImpl(FragmentActivity activity, int id) {
        super(activity, id);

        // The payment flow object used by the inherited payment logic is the web flow, not the SMS
        // flow.
        payFlow = new WebPayControl();
    }

    @Override
    public boolean startPay() {
        // A true result from the base class ends the work here, so no order is requested.
        if (super.startPay()) {
            return true;
        }

        // The handler check runs before any network call; when it fails only a toast is shown and
        // no result is finished here.
        if (isQQWalletInstalled()) {
            // [step 1]: get the URL for opening QQ wallet to pay.
            final RequestParams params = buildParams(String.valueOf(payId), payInfo);
            new ProgressRequest<JSONObject>(activity, new PayOrderJsonRequest(params),
                    new ProgressRequest.ResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(boolean success, int code, String message,
                                            JSONObject data) {
                            if (success) {
                                // [step 2]: get order id from the response, and store it.
                                orderId = data.optString("order");
                                // The order id is stored before the wallet is opened, so it is
                                // kept even if the user never comes back to this screen.
                                storeOrder();
                                // [step 3]: pay
                                onOrderReceived(data);
                            } else {
                                reportOrderFailure(params, data, code);
                                // reportOrderFailure runs for every failed request; only the
                                // REPEAT_MARK code gets the fixed repeat-order result, and any
                                // other code becomes a generic communication error.
                                if (code == PayResult.REPEAT_MARK) {
                                    // order repeated request
                                    finishWith(PayResult.REPEAT_ORDER);
                                } else {
                                    onPayError(stringOf("m4399_rec_result_server_communication_error"));
                                }
                            }
                        }
                    }).execute(stringOf("m4399_rec_on_processing"));
        } else {
            Toast.makeText(activity, ResourceUtils.getString("m4399_rec_qq_wallet_not_support"), Toast.LENGTH_SHORT).show();
        }
        // Returns true on every path, including the not-installed path.
        return true;
    }

    protected void onOrderReceived(JSONObject data) {
        // A missing "url" defaults to the empty string, so it fails the prefix check just like a
        // non-mqqapi URL.
        if (data == null || !data.optString("url", "").startsWith("mqqapi")) {
            onPayError(stringOf("m4399_rec_result_server_communication_error"));

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        // Pinning the package means the intent never resolves to another app; if the QQ package is
        // absent, startActivity throws and the catch below handles it.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            // The result query is posted on the main looper 2000 ms after the launch, whatever the
            // wallet is showing at that moment.
            final Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryResult();
                }
            }, 2000);
        } catch (final Exception e) {
            // The launch failure is reported as "pay.third.qq.launch_app" with the exception text;
            // no extras are added to this intent, so "params" is usually left out.
            JSONObject info = new JSONObject();
            try {
                Bundle extras = intent.getExtras();
                if (extras != null)
                    info.put("params", extras.toString());
                info.put("reason", e.toString());
                StatsReporter.report("pay.third.qq.launch_app", info);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            // The launch failure only shows a toast and does not finish a result.
            ToastUtils.show(activity, ResourceUtils.getString("m4399_rec_qq_wallet_not_support"));
        }
    }

    /**
     * Only checks whether any activity resolves the fixed mqqapi URL. No package is set here, so
     * any app that handles that scheme passes.
     */
    private boolean isQQWalletInstalled() {
        // Use this url to judge if the QQ wallet is installed, and their version supports paying
        // with URL.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mqqapi://forward/url?src_type=web&style=default&=1&version=1&url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="));
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Used by the payment registry to build a QQ wallet payment for a given id.
     */
    public static class Factory implements PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return new QQWalletPayImpl(activity, id);
        }
    }
}
