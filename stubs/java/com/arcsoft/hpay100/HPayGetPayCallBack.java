/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the pay-info request. */
package com.arcsoft.hpay100;

public interface HPayGetPayCallBack {
    void onSucc(HPayAPComponent component);

    void onFail(String errorCode);
}
