/*
 * Sends the payment SMS that the server prepares for an order. onOrderReceived registers a
 * receiver for the sent status, shows a progress dialog, starts a one-second timeout poll and
 * sends the text held in the response. The first of the receiver's result and the poll's timeout
 * goes through mHandler to handleSmsResult. handleSmsResult unregisters the receiver, closes the
 * dialog and stops the poll, then queries the result or finishes with the error code. smsSent is
 * the flag shared by the receiver and the poll.
 */
package cn.m4399.recharge.control.payimpl.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * SMS payment implementation.
 */
public class SmsPayImpl extends BasePayImpl {
    /**
     * Counts the one-second timeout ticks; after 10 of them the send is treated as timed out.
     */
    private int retryCount = 0;
    private boolean smsSent = false;
    private FtnnProgressDialog progressDialog;
    /**
     * Message 1 carries the send result in arg1, and message 3 is the timeout tick.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // result reported by the sent-SMS receiver
                    handleSmsResult(msg.arg1);
                    break;
                case 3:
                    // Trace: the first tick at about 1 s raises the count to 1, and so on until
                    // the tick at about 10 s raises it to 10; the next tick at about 11 s reports
                    // the timeout. Once smsSent is true, the loop stops without rescheduling.
                    if (retryCount < 10) {
                        if (!smsSent) {
                            retryCount++;
                            mHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    } else {
                        // Setting smsSent here marks the send as settled before the timeout result
                        // is handled.
                        smsSent = true;
                        // timeout
                        handleSmsResult(5);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private PendingIntent sentIntent;
    private BroadcastReceiver sentReceiver;

    public SmsPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
    }

    /**
     * Code -1 (RESULT_OK) is success and 5 is timeout. Any other code, whether a raw broadcast
     * result or 6 for an exception, is a send error and is passed through as the PayResult code.
     */
    private void handleSmsResult(int resultCode) {
        // The receiver is unregistered and pending ticks are removed first, so a late broadcast or
        // tick cannot produce a second result.
        unregisterSentReceiver();
        // The dialog was created in onOrderReceived before any path that reaches here.
        progressDialog.dismiss();
        mHandler.removeMessages(3);
        if (resultCode == Activity.RESULT_OK) {
            onSmsSuccess();
        } else {
            String message = "";
            if (resultCode == 5) {
                message = stringOf("m4399_rec_result_send_sms_timeout");
            } else {
                message = stringOf("m4399_rec_sms_send_error");
            }
            // The SMS code itself becomes the PayResult code; for example, a timeout finishes with
            // code 5.
            finishWith(new PayResult(payId, resultCode, message, orderId, null));
        }
    }

    /**
     * Called when the SMS is sent successfully.
     */
    protected void onSmsSuccess() {
        // On a sent SMS, the payment outcome is left to the server-side result query.
        queryResult();
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        // The receiver is registered before sending so the sent broadcast cannot be missed.
        registerSentReceiver();

        SmsManager smsManager = SmsManager.getDefault();
        progressDialog = FtnnProgressDialog.createAndShow(activity,
                stringOf("m4399_rec_on_recharging"));

        try {
            // 每1000毫秒检查一次，10次后仍无结果算发送超时
            mHandler.sendEmptyMessageDelayed(3, 1000);
            String phoneNum = data.optString("phone_num");
            String message = data.optString("order_msg");
            // The sent status comes back through sentIntent; no delivery report is requested.
            smsManager.sendTextMessage(phoneNum, null, message, sentIntent, null);
        } catch (Exception e) {
            // send failed
            handleSmsResult(6);
            // The payment has already been finished with code 6 at this point; the exception is
            // only logged.
            Logger.error(
                    "An error occured when send sms, maybe system intercept it: " + e.getMessage());
        }
    }

    protected void registerSentReceiver() {

        // The action string must match the IntentFilter below, or the receiver never sees the sent
        // broadcast.
        Intent sentIntentTmp = new Intent("SENT_SMS_ACTION");
        sentIntent = PendingIntent.getBroadcast(activity, 0, sentIntentTmp, 0);
        // 创建广播接收者对象作为结果的回调
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                // 判断短信是否发送成功
                int recode = 0;
                // RESULT_OK is the success code handleSmsResult expects. Failures keep the
                // platform result code, which is positive.
                if (getResultCode() != Activity.RESULT_OK) {
                    recode = getResultCode();
                } else {
                    recode = Activity.RESULT_OK;
                }
                // Setting smsSent stops the timeout loop at its next tick.
                smsSent = true;
                // Posting to mHandler makes handleSmsResult run on the handler's thread, in order
                // with the timeout ticks.
                mHandler.obtainMessage(1, recode, 0).sendToTarget();
            }
        };
        activity.registerReceiver(sentReceiver, new IntentFilter("SENT_SMS_ACTION"));
    }

    protected void unregisterSentReceiver() {
        // Skips unregistering when no receiver was ever registered.
        if (sentReceiver != null) {
            activity.unregisterReceiver(sentReceiver);
        }
    }

    /**
     * Used by the registry for plain SMS payment ids.
     */
    public static class Factory implements PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return new SmsPayImpl(activity, id);
        }
    }
}
