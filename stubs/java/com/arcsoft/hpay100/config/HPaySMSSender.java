/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the get-code SMS and the wait for the code's reply SMS. */
package com.arcsoft.hpay100.config;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.arcsoft.hpay100.HPayErrorMapping;
import com.arcsoft.hpay100.HPaySMSSenderCallBack;
import com.arcsoft.hpay100.HPaySMSXTCodeCallBack;
import com.arcsoft.hpay100.utils.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HPaySMSSender {
    /** The address and content marker of a payment whose code SMS the SDK's centre sends itself. */
    private static final String SCDY = "scdy";
    private static final Pattern CODE = Pattern.compile("\\d{4,8}");
    private static BroadcastReceiver replyReceiver;
    private static Handler handler;
    private static Runnable replyTimeout;

    public void send(Activity activity, HPaySMSInfo info, HPaySMSSenderCallBack cb) {
        try {
            if (!SCDY.equals(info.mSMSAddress[0])) {
                SmsManager.getDefault().sendTextMessage(info.mSMSAddress[0], null, info.mSMSContent[0], null, null);
            }
        } catch (Exception e) {
            DebugLog.debug("HPaySMSSender", "send: " + e);
            cb.onSendFail(String.valueOf(HPayErrorMapping.HPAYSDK_ERROR_SMS_SEND));
            return;
        }
        cb.onSendStart();
    }

    /** A message from addr that contains keyword brings the code (smsContents); none within 60 s: onTimeout. */
    public static void waitForReply(Activity activity, final String addr, final String keyword, String content,
                                    final HPaySMSXTCodeCallBack cb) {
        final Context app = activity.getApplicationContext();
        stopWaiting(app);
        replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    String body = sms.getMessageBody();
                    if (addr.equals(sms.getOriginatingAddress()) && body != null && body.contains(keyword)) {
                        Matcher code = CODE.matcher(body.substring(body.indexOf(keyword)));
                        HPaySMSInfo info = new HPaySMSInfo();
                        info.smsAddresses = addr;
                        info.smsContents = code.find() ? code.group() : body;
                        stopWaiting(app);
                        cb.onChange(info);
                        return;
                    }
                }
            }
        };
        app.registerReceiver(replyReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        handler = new Handler(activity.getMainLooper());
        replyTimeout = new Runnable() {
            @Override
            public void run() {
                stopWaiting(app);
                cb.onTimeout();
            }
        };
        handler.postDelayed(replyTimeout, 60 * 1000);
    }

    public static void stopWaiting(Context ctx) {
        if (replyReceiver != null) {
            ctx.getApplicationContext().unregisterReceiver(replyReceiver);
            replyReceiver = null;
        }
        if (handler != null) {
            handler.removeCallbacks(replyTimeout);
        }
    }
}
