/*
 * Stand-in for the statistics SDK (xiaoaosdk): records sessions, the login type, a name-entry
 * login and recharge events, in order, in memory and in the log. It calls no server.
 */
package com.calsario.xiaoaosdk.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calsario.jallatro.sdk.login.UserBean;

import java.util.ArrayList;
import java.util.List;

public class XoStatisticsSdk {
    private static XoStatisticsSdk instance;
    private static final List<String> events = new ArrayList<>();
    private Context context;

    public static synchronized XoStatisticsSdk getInstance(Context context) {
        if (instance == null) {
            instance = new XoStatisticsSdk();
        }
        instance.context = context;
        return instance;
    }

    /** The recorded events, oldest first. */
    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private static synchronized void record(String event) {
        events.add(event);
        XLog.v(event);
    }

    public static void onResume(Activity activity) {
        record("session start " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        record("session end " + activity.getClass().getName());
    }

    public void setLoginType(boolean switchable) {
        record("login type switch=" + switchable);
    }

    public void showLoginView(final XoLoginCallBack callBack) {
        final EditText nameInput = new EditText(context);
        nameInput.setHint("用户名");
        new AlertDialog.Builder(context)
                .setTitle("登录")
                .setView(nameInput)
                .setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString().trim();
                        UserBean user = new UserBean(String.valueOf(name.hashCode() & 0x7fffffff), name);
                        record("login " + user.getUserId() + " " + name);
                        callBack.loginSuccess(user);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        record("login cancelled");
                        callBack.loginFail("用户取消登录");
                    }
                })
                .show();
    }

    public static void doRechargeEvent(String orderNo, String amount, String productId) {
        record("recharge " + orderNo + " " + amount + " " + productId);
    }

    public void doRechargeSuccessEvent(String orderNo, String amount, String productId) {
        record("recharge success " + orderNo + " " + amount + " " + productId);
    }
}
