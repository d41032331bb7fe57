/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the verify code arriving by SMS. */
package com.arcsoft.hpay100;

import com.arcsoft.hpay100.config.HPaySMSInfo;

public interface HPaySMSXTCodeCallBack {
    void onChange(HPaySMSInfo info);

    void onTimeout();
}
