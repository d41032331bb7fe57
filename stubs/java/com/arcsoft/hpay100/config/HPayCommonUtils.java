/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): small helpers. */
package com.arcsoft.hpay100.config;

import com.arcsoft.hpay100.HPayErrorMapping;
import com.arcsoft.hpay100.HPaySdkResult;

import java.util.Locale;

public class HPayCommonUtils {

    public static String formatPrice(int fen) {
        return String.format(Locale.US, "%.2f元", fen / 100.0);
    }

    /** A wrong verify code keeps the pay screen open for a retry; any other result closes it. */
    public static HPaySdkResult createResult(HPaySMS sms, int code, String msg) {
        HPaySdkResult result = new HPaySdkResult(code, msg);
        result.finishFlag = code == HPayErrorMapping.HPAYSDK_ERROR_VERIFY_CODE ? 0 : 1;
        return result;
    }
}
