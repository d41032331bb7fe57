/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its entry points. */
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;

import com.arcsoft.hpay100.utils.DebugLog;

public class HPaySdkAPI {
    public static String merid, appid, cpname, channelid, kfphone;
    public static String uid, phone, extra;
    /** The app order of the running payment; the pay-info request registers the HR order against it. */
    public static String orderId;

    public static void setLogDebug(boolean on) {
        DebugLog.enabled = on;
    }

    public static void initHPaySdk(Context ctx, String merid, String appid, String cpname, String channelid,
                                   String kfphone) {
        HPaySdkAPI.merid = merid;
        HPaySdkAPI.appid = appid;
        HPaySdkAPI.cpname = cpname;
        HPaySdkAPI.channelid = channelid;
        HPaySdkAPI.kfphone = kfphone;
    }

    public static void setUserInfo(String uid, String phone, String extra) {
        HPaySdkAPI.uid = uid;
        HPaySdkAPI.phone = phone;
        HPaySdkAPI.extra = extra;
    }

    public static void startHPaySdk(Activity activity, int codeType, String orderId, String payId, int priceFen,
                                    String payName, HPaySdkCallback cb) {
        HPaySdkAPI.orderId = orderId;
        HPaySdkActivity.starPayActivity(activity, codeType, orderId, HPayConstant.HPAY_SCHEME_DY, payId, priceFen,
                payName, cb);
    }
}
