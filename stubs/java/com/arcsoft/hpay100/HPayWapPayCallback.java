/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the WAP billing's result. */
package com.arcsoft.hpay100;

public interface HPayWapPayCallback {
    void onResult(int resultCode);
}
