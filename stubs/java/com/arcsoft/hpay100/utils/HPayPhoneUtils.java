/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): phone and device facts. */
package com.arcsoft.hpay100.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.arcsoft.hpay100.config.HPaySMSInfo;
import com.arcsoft.hpay100.config.HPayUserConfig;

public class HPayPhoneUtils {
    /** The SDK's billing number, which takes the get-code SMS. */
    public static final String BILLING_ADDRESS = "1065800000001";
    /** The number the verify code comes from, and the word its SMS carries. */
    public static final String REPLY_ADDRESS = "1065900000001";
    public static final String REPLY_KEYWORD = "验证码";

    /** The get-code SMS for this phone on the SIM's operator, or null for an invalid phone or a SIM not ready. */
    public static HPaySMSInfo getSimOperatorNameForSMS(Context ctx, String phone) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (!HPayUserConfig.isValidPhone(phone) || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        HPaySMSInfo info = new HPaySMSInfo();
        info.mCorp = tm.getSimOperatorName();
        info.mChID = tm.getSimOperator();
        info.mChType = "dy";
        info.mSMSAddress = new String[]{BILLING_ADDRESS};
        info.mSMSContent = new String[]{"YZM#" + phone};
        info.mReplyAdderss = REPLY_ADDRESS;
        info.mReplyKeyword = REPLY_KEYWORD;
        return info;
    }

    public static String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
