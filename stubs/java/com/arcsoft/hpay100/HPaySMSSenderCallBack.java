/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the get-code SMS send. */
package com.arcsoft.hpay100;

public interface HPaySMSSenderCallBack {
    void onSendStart();

    void onSendFail(String errorCode);
}
