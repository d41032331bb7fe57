/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its constants. */
package com.arcsoft.hpay100;

public class HPayConstant {
    public static final int HPAY_CODETYPE_MMSP = 4;
    public static final int HPAY_CODETYPE_WAP = 5;
    public static final int HPAY_SCHEME_DY = 1;
    public static final int HPAY_SCHEME_WAP = 2;
    /** The error code of a failed call to the SDK's server (no code came back). */
    public static final String HPAY_INTERFACE_ERROR = "";
    public static final String HAPY_STAT_SUCCESS = "1";
    public static final String HAPY_STAT_FAIL = "2";
}
