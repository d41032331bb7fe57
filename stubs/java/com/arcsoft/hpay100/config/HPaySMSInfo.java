/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): SMS data of a payment step; smsAddresses and smsContents are "@@@"-joined pairs. */
package com.arcsoft.hpay100.config;

public class HPaySMSInfo extends HPaySMS {
    public String smsAddresses, smsContents;
}
