package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayImpl;

/**
 * Web pay of the bank-card channels: the pay page in a dialog, as WebPayDialogImpl.
 */
public class WebPayImpl extends WebPayDialogImpl {

    public WebPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    /**
     * Factory for the bank-card channels. The id passed in is used as both payId and payType.
     */
    public static class Factory implements PayImpl.PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int payType) {
            return new WebPayImpl(activity, payType);
        }
    }
}
