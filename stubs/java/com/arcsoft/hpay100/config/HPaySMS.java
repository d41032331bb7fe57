/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): one SMS payment. */
package com.arcsoft.hpay100.config;

public class HPaySMS {
    public int mScheme, mAmount, mRealAmount, mCodeType;
    public String mPayId, mOrderidAPP, mOrderidHR, mPayName, mSdkFeeType, mPhone, mChID, mChType, mCorp,
            mIntervalTimes, mReplyAdderss, mReplyContent, mReplyKeyword, mTag, mDetail;
    public String[] mSMSAddress, mSMSContent;
}
