/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the app's result callback. */
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
