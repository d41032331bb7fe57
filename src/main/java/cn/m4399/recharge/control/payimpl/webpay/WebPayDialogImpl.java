/*
 * Shows the payment page in a NormalPayWebDialog and turns the JSON fetched from the captured URL
 * into a final result; its factory creates it for a given pay type.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

public class WebPayDialogImpl extends BaseWebPayImpl {

    public WebPayDialogImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    @Override
    public void showPayDialog(int payType, String url) {
        NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(false, url, payType);
        // The base listener sends captured URLs back to loadUrl and from there to onPayResult
        // below.
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    @Override
    protected void onPayResult(String url, JSONObject response) {
        String message = "";
        int code;
        // A msg= anywhere in the captured URL marks failure and outweighs a success body: stat
        // success and order_stat 1 together with a URL containing msg=x still give FAILED_ONLINE.
        boolean isFail = NumberUtils.contains(url, "msg=");

        // This check comes first so the optString calls below never run on null.
        if (response == null) {
            // 解析失败
            code = PayResult.FAILED_ONLINE;
            message = resultMessage(PayResult.FAILED_ONLINE);
        }
        // 充值成功且必须返回成功 order_stat = 1 为成功
        else if (response.optString("stat").equals("success") &&
                response.optString("order_stat").equals("1") && !isFail) {
            // 充值成功。
            code = PayResult.SUCCESS;
            message = resultMessage(PayResult.SUCCESS);
        } else if (isFail) {
            // 失败
            code = PayResult.FAILED_ONLINE;
            // Uses the server's msg field when it is present and not null, and otherwise the
            // default FAILED_ONLINE text.
            message = response.has("msg") && !response.isNull("msg") ?
                    response.optString("msg") : resultMessage(PayResult.FAILED_ONLINE);
        } else {
            // When the body is neither a success nor a marked failure, the result has code 0 and
            // an empty message.
            code = 0;
        }

        deliverResult(new PayResult(payType, code, message, orderId, null));
    }

    public static class Factory implements PayImpl.PayImplCreator {

        @Override
        public PayImpl newInstance(FragmentActivity activity, int payType) {
            return new WebPayDialogImpl(activity, payType);
        }
    }
}
