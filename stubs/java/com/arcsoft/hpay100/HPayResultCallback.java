/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the confirm SMS's result. */
package com.arcsoft.hpay100;

public interface HPayResultCallback {
    void onResult(HPaySdkResult result);
}
