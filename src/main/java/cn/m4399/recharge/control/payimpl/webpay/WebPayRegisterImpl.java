/*
 * Runs the web-page payment for the register flow. It uses RegisterPayControl, and for each
 * fetched result it first stores the registration phone from Account. A failure marked in the URL
 * starts queryResult instead of delivering a result.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.core.Account;
import cn.m4399.recharge.control.flow.impl.RegisterPayControl;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

public class WebPayRegisterImpl extends WebPayDialogImpl {
    public WebPayRegisterImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        // Replaces the WebPayControl that the base constructor set.
        payFlow = new RegisterPayControl();
    }

    @Override
    protected void onPayResult(String url, JSONObject response) {
        String message = "";
        int code;
        boolean isFail = NumberUtils.contains(url, "msg=");

        // Runs before any result check, so the phone is saved whether or not the payment succeeds;
        // apply writes it in the background.
        if (Account.getRegisterPhone() != null) {
            // 保存注册手机号。
            PreferenceManager.getDefaultSharedPreferences(SdkEnvironment.getInstance().getAppContext())
                    .edit()
                    .putString("REGISTERPHONE", Account.getRegisterPhone())
                    .apply();
        }
        if (response == null) {
            // 解析失败
            code = PayResult.FAILED_ONLINE;
            message = resultMessage(PayResult.FAILED_ONLINE);
        } else if (response.optString("stat").equals("success") &&
                response.optString("order_stat").equals("1") && !isFail) {
            // 充值成功。
            code = PayResult.SUCCESS;
            message = resultMessage(PayResult.SUCCESS);
        } else if (isFail) {
            // 失败
            queryResult();
            return;
        } else {
            code = 0;
        }

        deliverResult(new PayResult(payType, code, message, orderId, null));
    }

    public static class Factory implements PayImpl.PayImplCreator {

        public PayImpl create(FragmentActivity activity, int payType) {
            return newInstance(activity, payType);
        }

        /**
         * The covariant return type still implements the creator's newInstance, and create simply
         * delegates to it.
         */
        public WebPayRegisterImpl newInstance (FragmentActivity activity, int payType) {
            return new WebPayRegisterImpl(activity, payType);
        }
    }

}
