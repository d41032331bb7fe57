/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its result codes and their texts. */
package com.arcsoft.hpay100;

public class HPayErrorMapping {
    public static final int HPAYSDK_RETURN_SUCC = 0;
    public static final int HPAYSDK_RETURN_CANCEL = 4102;
    public static final int HPAYSDK_ERROR_ORDERERROR = 4103;
    public static final int HPAYSDK_ERROR_ACTIVITY_DESTROY = 4104;
    public static final int HPAYSDK_ERROR_NETWORK = 6101;
    public static final int HPAYSDK_ERROR_SMS_SEND = 6103;
    public static final int HPAYSDK_ERROR_REPLY_TIMEOUT = 6104;
    public static final int HPAYSDK_ERROR_VERIFY_CODE = 6105;

    public static String getMessage(int code) {
        switch (code) {
            case HPAYSDK_RETURN_SUCC: return "支付成功";
            case HPAYSDK_RETURN_CANCEL: return "取消支付";
            case HPAYSDK_ERROR_ORDERERROR: return "订单异常";
            case HPAYSDK_ERROR_ACTIVITY_DESTROY: return "意外销毁，支付中断";
            case HPAYSDK_ERROR_NETWORK: return "网络异常，请稍后再试";
            case HPAYSDK_ERROR_SMS_SEND: return "短信发送失败";
            case HPAYSDK_ERROR_REPLY_TIMEOUT: return "短信发送超时";
            case HPAYSDK_ERROR_VERIFY_CODE: return "验证码错误，请重新输入";
            default: return "支付失败";
        }
    }

    /** The server's error code as a result code; a failed call (no code) is a network error. */
    public static int toResultCode(String errorCode) {
        try {
            return Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return HPAYSDK_ERROR_NETWORK;
        }
    }
}
