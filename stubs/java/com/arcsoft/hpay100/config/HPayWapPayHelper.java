/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the WAP billing, whose page opens in the browser; the app's order query then decides. */
package com.arcsoft.hpay100.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.arcsoft.hpay100.HPayErrorMapping;
import com.arcsoft.hpay100.HPayWapPayCallback;

public class HPayWapPayHelper {

    public static void startPay(Activity activity, HPaySMS sms, HPayWapPayCallback cb) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HPayUserConfig.url("wap?orderidHR=" + sms.mOrderidHR))));
            cb.onResult(HPayErrorMapping.HPAYSDK_RETURN_SUCC);
        } catch (ActivityNotFoundException e) {
            cb.onResult(HPayErrorMapping.HPAYSDK_ERROR_ORDERERROR);
        }
    }
}
