package cn.m4399.operate.core;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Every server URL of the SDKs, built from one setting: the system property {@link #BASE_PROPERTY}
 * naming the server base, "https://billing.vendor.example" when unset.
 */
public class ApiUrls {
    public static final String BASE_PROPERTY = "m4399.server.base";
    public static final String DEFAULT_BASE = "https://billing.vendor.example";

    /**
     * All URL fields below stay null until init runs. Read them only after that.
     */
    public static String BASE;

    // init and session
    public static String CONFIG;
    public static String SESSION_CHECK;
    public static String APP_STATE_URL;
    public static String REPORT_STATS;
    public static String GAME_ORDER_CHECK;

    // account
    public static String LOGIN;
    public static String NAME_AUTH;
    public static String PIC_CODE;
    public static String SMS_CODE;
    public static String SMS_CAPTCHA_VERIFY;
    public static String BIND_PHONE;
    public static String BIND_STATE;

    // floating ball and user centre
    /** GET; format with the game key, then the session state. */
    public static String LOGIN_STATE;
    public static String LOGIN_INFO;
    public static String USER_STATUS;
    public static String MESSAGE_CENTER_ACTION;
    /** The form value of {@code type} sent to MESSAGE_CENTER_ACTION, not a URL. */
    public static String MESSAGE_CENTER_PAGE = "message_center";
    public static String DELAY_COUPON_LIST;
    public static String DELAY_COUPON;
    public static String COUPON_LIST;
    public static String ACTIVATION;
    public static String ACTIVATION_CODE_PAGE;
    public static String CLOSE_ALERT;

    // update
    public static String UPDATE_CHECK;

    // recharge
    /** Youbi exchange ({@code ?ac=exchange}) and SMS captcha check ({@code ?ac=wocode}). */
    public static String PAY_NOTIFY;
    public static String PAY_SERVER_CONFIG;
    public static String PAY_CONFIG;
    public static String PAY_ORDER;
    public static String PAY_QUERY;
    public static String PAY_CANCEL;
    public static String YOUBI_BALANCE;
    /** Prefix of the pay result URL that the pay pages end on. */
    public static String PAY_RESULT;

    public static void init(boolean testEnv) {
        // The property is read on each init. Set it beforehand, because a later change reaches no
        // URL until init runs again.
        BASE = System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
        // testEnv only marks this log line. Test and live runs use the same base unless the
        // property differs.
        Logger.debug("Server base: " + BASE + (testEnv ? " (test)" : ""));

        CONFIG = BASE + "/sdk/config";
        SESSION_CHECK = BASE + "/sdk/session/check";
        APP_STATE_URL = BASE + "/sdk/app/state";
        REPORT_STATS = BASE + "/sdk/stats";
        GAME_ORDER_CHECK = BASE + "/game/order/check";

        LOGIN = BASE + "/sdk/user/login";
        NAME_AUTH = BASE + "/sdk/user/realname";
        PIC_CODE = BASE + "/sdk/captcha/picture";
        SMS_CODE = BASE + "/sdk/captcha/sms";
        SMS_CAPTCHA_VERIFY = BASE + "/sdk/captcha/verify";
        BIND_PHONE = BASE + "/sdk/user/bindphone";
        BIND_STATE = BASE + "/sdk/user/bindstate";

        // For example, String.format(LOGIN_STATE, "k1", "s1") ends in
        // "/sdk/user/loginstate?gamekey=k1&state=s1". The values are not encoded here.
        LOGIN_STATE = BASE + "/sdk/user/loginstate?gamekey=%s&state=%s";
        LOGIN_INFO = BASE + "/sdk/user/logininfo";
        USER_STATUS = BASE + "/sdk/user/status";
        MESSAGE_CENTER_ACTION = BASE + "/sdk/message/link";
        DELAY_COUPON_LIST = BASE + "/sdk/coupon/delay/list";
        DELAY_COUPON = BASE + "/sdk/coupon/delay/receive";
        COUPON_LIST = BASE + "/sdk/coupon/list";
        ACTIVATION = BASE + "/sdk/user/activate";
        ACTIVATION_CODE_PAGE = BASE + "/sdk/user/activation/code";
        CLOSE_ALERT = BASE + "/sdk/user/closealert";

        UPDATE_CHECK = BASE + "/sdk/update/check";

        // Unlike the other URLs, this is a script path, and the action travels as ?ac=.
        PAY_NOTIFY = BASE + "/sdk_pay_notify.php";
        PAY_SERVER_CONFIG = BASE + "/pay/server/config";
        PAY_CONFIG = BASE + "/pay/config";
        PAY_ORDER = BASE + "/pay/order";
        PAY_QUERY = BASE + "/pay/query";
        PAY_CANCEL = BASE + "/pay/cancel";
        YOUBI_BALANCE = BASE + "/pay/youbi/balance";
        PAY_RESULT = BASE + "/pay/result";
    }
}
