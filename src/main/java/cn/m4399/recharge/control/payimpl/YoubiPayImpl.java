/*
 * Pays from the user's Youbi balance. A static balance string, shared by every instance, gates
 * checkPrecondition: the order amount and the balance are both parsed as doubles and compared.
 * startPay then posts an exchange request to the pay-notify endpoint with ac=exchange. On success
 * it stores the order number and turns the response fields into the final PayResult, without a
 * later result query.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.control.flow.impl.WebPayControl;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.RechargeToast;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * Each instance uses the web payment flow, set in the constructor.
 */
public class YoubiPayImpl extends PayImpl {
    /**
     * This static is read by isBalanceSufficient as a numeric balance string. It is shared by all
     * instances until setBalance or resetBalance changes it.
     */
    protected static String balance = "UninquiryYoubi";

    public YoubiPayImpl(FragmentActivity activity, int id) {
        super(activity, id);

        payFlow = new WebPayControl();
    }

    public static String getBalance() {
        return balance;
    }

    public static void setBalance(String value) {
        balance = value;
    }

    /**
     * Restores the placeholder value the field starts with.
     */
    public static void resetBalance() {
        balance = "UninquiryYoubi";
    }

    @Override
    protected boolean checkPrecondition() {
        // The balance is checked only after the base preconditions pass.
        if (super.checkPrecondition()) {
            return isBalanceSufficient(payInfo.getMoney());
        } else {
            return false;
        }
    }

    private boolean isBalanceSufficient(String cash) {
        // Example: balance "50" and cost "60" give 60 > 50, so a toast is shown and false is
        // returned. Equal amounts pass, because only a strictly greater cost fails.
        double havingMoney = NumberUtils.toDouble(getBalance(), 0);
        double youbiCost = NumberUtils.toDouble(cash, 0);
        if (youbiCost > havingMoney) {
            RechargeToast.show(activity, ResourceUtils.getText("m4399_rec_youbi_not_sufficient"), 2000);
            return false;
        }
        return true;
    }

    @Override
    public boolean startPay() {
        // The exchange is requested only when the base class did not handle the payment; the
        // method returns true in both cases.
        if (!super.startPay()) {
            final RequestParams params = buildParams(String.valueOf(payId), payInfo);
            new ProgressRequest<JSONObject>(
                    activity,
                    new PayOrderJsonRequest(ApiUrls.PAY_NOTIFY + "?ac=exchange", params),
                    new ProgressRequest.ResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(boolean success, int code, String message, JSONObject orderInfo) {
                            Logger.debug(success + ": " + code + ": " + orderInfo);
                            if (success) {
                                // The order number defaults to "" when absent, and it is stored
                                // before the exchange result is read.
                                orderId = orderInfo.optString("ordernum", "");
                                storeOrder();
                                handleExchangeResult(orderInfo);
                            } else {
                                reportOrderFailure(params, orderInfo, code);
                                if (code == PayResult.REPEAT_MARK) {
                                    // order repeated request
                                    finishWith(PayResult.REPEAT_ORDER);
                                } else {
                                    // Unlike the QQ wallet path, the server's own message is shown
                                    // to the user.
                                    onPayError(message);
                                }
                            }
                        }
                    }).execute(stringOf("m4399_rec_exchanging_youbi"));
        }

        return true;
    }

    private void handleExchangeResult(JSONObject fields) {
        String message = null;
        // FAILED_N8B is kept only by the last branch, which carries the server's "msg" text
        // instead of a generated message.
        int status = PayResult.FAILED_N8B;

        // A null response clears the order id and reports NO_RESULT.
        if (fields == null) {
            orderId = "";
            status = PayResult.NO_RESULT;
        } else if (fields.optString("order_stat").equals("1")
                && fields.optString("stat").equals("success")) {

            // Success needs both order_stat "1" and stat "success"; either one alone falls through
            // to the failure branch.
            orderId = fields.optString("ordernum");
            status = PayResult.SUCCESS;
        } else {
            orderId = fields.optString("ordernum");
            message = fields.optString("msg");
        }

        // A generated message is used only when the chosen branch set no server text, that is for
        // NO_RESULT and SUCCESS.
        if (message == null) {
            message = resultMessage(status);
        }

        // The exchange response is final; the payment is finished here without queryResult.
        finishWith(new PayResult(payId, status, message, orderId, null));
    }

    public static class Factory implements PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return new YoubiPayImpl(activity, id);
        }
    }
}
