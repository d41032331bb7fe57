/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the verify-code check. */
package com.arcsoft.hpay100;

import com.arcsoft.hpay100.config.HPaySMSInfo;

public interface HPaySMSDYYZMCallBack {
    void onFail(String errorCode);

    void onSucc(HPaySMSInfo info);
}
