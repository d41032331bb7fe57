/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): a payment's result. */
package com.arcsoft.hpay100;

public class HPaySdkResult {
    public int resultCode;
    public String resultMsg;
    /** 1: the pay screen closes after this result; 0: it stays for a retry. */
    public int finishFlag = 1;

    public HPaySdkResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /** 1 paid, 3 cancelled, 2 failed. */
    public int getPayStatus() {
        if (resultCode == HPayErrorMapping.HPAYSDK_RETURN_SUCC) {
            return 1;
        }
        return resultCode == HPayErrorMapping.HPAYSDK_RETURN_CANCEL ? 3 : 2;
    }

    public String getFailedMsg() {
        return resultMsg;
    }

    /** True when the reply timed out after the SMS went out, so the bill may have passed. */
    public boolean getQuery() {
        return resultCode == HPayErrorMapping.HPAYSDK_ERROR_REPLY_TIMEOUT;
    }

    @Override
    public String toString() {
        return "HPaySdkResult[" + resultCode + ", " + resultMsg + ", finish=" + finishFlag + "]";
    }
}
