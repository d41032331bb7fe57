package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.webpay.WebPayDialogImpl;

/**
 * Channel pay: the web-pay flow (order, pay page, result URL).
 */
public class ChannelPayImpl extends WebPayDialogImpl {

    public ChannelPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
    }

    /**
     * Creates the channel pay for an id. The same id becomes both payId and payType.
     */
    public static class Factory implements PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return new ChannelPayImpl(activity, id);
        }
    }
}
