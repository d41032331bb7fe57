/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the confirm SMS of a payment. */
package com.arcsoft.hpay100.config;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.arcsoft.hpay100.HPayErrorMapping;
import com.arcsoft.hpay100.HPayResultCallback;
import com.arcsoft.hpay100.HPaySdkResult;

public class HPayXTDDOSMS extends HPaySMS {
    public String mNetGameCode;

    /** Sends each (mSMSAddress[i], mSMSContent[i]); result 0 once all went out, else the send error. */
    public void requestPay(Activity activity, int payType, final HPayResultCallback cb) {
        final Context app = activity.getApplicationContext();
        String action = "com.arcsoft.hpay100.SMS_SENT." + mOrderidHR;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            int sent;

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean ok = getResultCode() == Activity.RESULT_OK;
                if (ok && ++sent < mSMSAddress.length) {
                    return;
                }
                app.unregisterReceiver(this);
                cb.onResult(ok ? new HPaySdkResult(HPayErrorMapping.HPAYSDK_RETURN_SUCC, "支付成功")
                        : new HPaySdkResult(HPayErrorMapping.HPAYSDK_ERROR_SMS_SEND, "短信发送失败"));
            }
        };
        app.registerReceiver(receiver, new IntentFilter(action));
        try {
            for (int i = 0; i < mSMSAddress.length; i++) {
                PendingIntent sentIntent = PendingIntent.getBroadcast(app, i, new Intent(action), 0);
                SmsManager.getDefault().sendTextMessage(mSMSAddress[i], null, mSMSContent[i], sentIntent, null);
            }
        } catch (Exception e) {
            app.unregisterReceiver(receiver);
            cb.onResult(new HPaySdkResult(HPayErrorMapping.HPAYSDK_ERROR_SMS_SEND, String.valueOf(e)));
        }
    }
}
