/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): clean-up of the pay screen. */
package com.arcsoft.hpay100.utils;

import android.app.Activity;

import com.arcsoft.hpay100.config.HPaySMSSender;

public class HPayActivityUtils {

    /** Stops waiting for the code's reply SMS; safe to call repeatedly. */
    public static void cleanUp(Activity activity) {
        HPaySMSSender.stopWaiting(activity);
    }
}
