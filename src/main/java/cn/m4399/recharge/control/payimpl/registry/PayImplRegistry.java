package cn.m4399.recharge.control.payimpl.registry;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payimpl.ChannelPayImpl;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.QQWalletPayImpl;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.control.payimpl.sms.CaptchaPayImpl;
import cn.m4399.recharge.control.payimpl.sms.HPayPayImpl;
import cn.m4399.recharge.control.payimpl.sms.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.WebPayDialogImpl;
import cn.m4399.recharge.control.payimpl.webpay.WebPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.WebPayRegisterImpl;
import cn.m4399.recharge.control.payimpl.webpay.WechatPayImpl;
import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Registry of concrete payment implementations. To create a specific payment, just input
 * corresponding payment id.
 */
public class PayImplRegistry {

    /**
     * Keyed by payment id. Several ids share one factory type, and each create call builds a new
     * instance.
     */
    private static SparseArray<PayImpl.PayImplCreator> creators;

    static {
        creators = new SparseArray<PayImpl.PayImplCreator>();

        // Youbi
        creators.put(0, new YoubiPayImpl.Factory());

        // QQ wallet
        creators.put(39, new QQWalletPayImpl.Factory());

        // Wechat
        creators.put(54, new WechatPayImpl.Factory());

        // Web pay
        creators.put(160, new WebPayImpl.Factory());
        creators.put(161, new WebPayImpl.Factory());
        creators.put(162, new WebPayImpl.Factory());
        creators.put(163, new WebPayImpl.Factory());

        creators.put(76, new WebPayDialogImpl.Factory());

        creators.put(77, new ChannelPayImpl.Factory());

        // SMS
        creators.put(79, new SmsPayImpl.Factory());

        // HPay
        creators.put(117, new HPayPayImpl.Factory());
        creators.put(118, new HPayPayImpl.Factory());
        creators.put(116, new HPayPayImpl.Factory());

        // Captcha
        creators.put(80, new CaptchaPayImpl.Factory());
        creators.put(149, new WebPayRegisterImpl.Factory());

        // put replaces an existing key, so if SMS_CHANNEL_ID equals any id registered above, this
        // SMS registration wins. Keep it after those entries.
        creators.put(ChannelConfig.SMS_CHANNEL_ID, new SmsPayImpl.Factory());

        creators.put(222, new WebPayImpl.Factory());

        creators.put(126, new WebPayDialogImpl.Factory());

        creators.put(136, new WebPayDialogImpl.Factory());
    }

    /**
     * Create a executor of a specific payment.
     *
     * @param activity The activity where to start the payment.
     * @param id       The payment id.
     * @return A new executor, or null if no payment is registered with the id.
     */
    public static PayImpl create(FragmentActivity activity, int id) {
        // An unregistered id yields null, so callers must check the result before use.
        PayImpl.PayImplCreator creator = creators.get(id);
        if (creator == null) {
            Logger.debug("Impossible to crate PayImpl with id: %d", id);
            return null;
        }

        return creator.newInstance(activity, id);
    }
}
