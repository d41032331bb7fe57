/*
 * Button that asks CaptchaLoader to send an SMS code and then runs a 60-second countdown on its
 * own label. requestSmsCode disables the button. On success a Timer posts a message every second
 * to a main-looper Handler, which updates the text and decrements remainingSeconds. At zero it
 * stops the timer, re-enables the button and calls the listener. On failure the callback
 * re-enables the button at once, shows the message and calls the listener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import cn.m4399.operate.control.accountcenter.CaptchaLoader;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class SendSmsButton extends Button {
    /**
     * 倒计时
     */
    private final int totalSeconds = 60;
    private int remainingSeconds = totalSeconds;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTask;
    private CountdownListener finishListener;

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public void requestSmsCode(CaptchaLoader captchaLoader, String mobile, String realName, final CountdownListener listener) {
        setEnabled(false);
        // Stored in a field so both the failure branch and the handler's last tick can reach it; a
        // later call replaces it.
        finishListener = listener;
        captchaLoader.sendSms(mobile, realName, new CaptchaLoader.SmsCallback() {
            @Override
            public void onSmsSent(boolean success, String msg) {
                if (mContext ==null){
                    return;
                }
                if (success) {
                    mTimer = new Timer();
                    // The timer thread must not touch views, so each tick only posts a message
                    // with what = 1 to the main-looper handler.
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    };
                    // The counter is reset before scheduling with zero delay. The label shows 60
                    // at once, then counts down to 1, and the next tick (about 60 s in) takes the
                    // finish branch.
                    remainingSeconds = totalSeconds;
                    mTimer.schedule(mTask, 0, 1000);
                } else {
                    stopCountdown();
                    setEnabled(true);
                    ToastUtils.show(mContext, msg);
                    finishListener.onCountdownFinished();
                }
            }
        });
    }

    /**
     * 处理倒计时
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) { // 跟新UI
            if (msg.what == 1) {// 表示倒计时
                // For example, after 60 ticks showing 60 down to 1, the 61st tick sees 0, stops
                // the timer and restores the send label.
                if (remainingSeconds > 0) {
                    setEnabled(false);
                    setText("重新获取(" + remainingSeconds + ")");
                    setTextColor(mContext.getResources().getColor(ResourceUtils.getColor("m4399_ope_bind_hint")));
                    remainingSeconds--;
                } else {
                    stopCountdown();
                    finishListener.onCountdownFinished();
                    setEnabled(true);
                    setText("发送短信");
                    setTextColor(mContext.getResources().getColor(ResourceUtils.getColor("m4399_ope_bind_label_gray")));
                }
            }
        }

        ;
    };

    /**
     * 定时器停止
     */

    public void stopCountdown() {
        // The null checks let this run when no countdown is active, for example from the failure
        // branch.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTimer = null;
        }
    }

    public interface CountdownListener {
        void onCountdownFinished();
    }

}
