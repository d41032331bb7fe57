/*
 * Carries the outcome of one payment, as a type id, a status code, a message, an order id and
 * tips, and can be passed through a Parcel. The codes are grouped by range. MESSAGES maps each
 * code to a string resource name, which describe turns into text. CANCELED and REPEAT_ORDER are
 * shared, ready-made results for a user cancel and for a repeated order.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class PayResult implements Parcelable {

    /**
     * 9000s mean success or still pending; isPending counts ON_PROCESS and REDIRECT.
     */
    public static final int SUCCESS = 9000;
    public static final int ON_PROCESS = 9001;
    public static final int REDIRECT = 9002;

    /**
     * 3000s are network and result-fetch failures.
     */
    public static final int NO_NETWORK = 3002;
    public static final int FAILED_FETCH_RESULT = 3003;

    /**
     * 4000s are order and data errors; REPEAT_MARK is also the server code the payment classes
     * check for repeated orders.
     */
    public static final int ERROR_ACTIVITY = 4009;
    public static final int SYSTEM_ABNORMAL = 4000;
    public static final int ERROR_DATA = 4001;
    // 标记重复
    public static final int REPEAT_MARK = 4002;

    /**
     * 6000s are a user cancel and a generic failure.
     */
    public static final int USER_CANCELED = 6001;
    public static final int FAILED = 6002;

    /**
     * 7000s are further failure codes.
     */
    public static final int FAILED_ONLINE = 7001;
    public static final int FAILED_N8B = 7002;
    public static final int NO_RESULT = 7003;
    public static final int SMS_SEND_FAILED = 7004;
    public static final int NO_ALI_PLUGIN = 7020;

    /**
     * Built once when the class loads, so its resource strings are read at that moment; its order
     * is null.
     */
    public static final PayResult CANCELED = new PayResult(68,
            USER_CANCELED,
            ResourceUtils.getString("m4399_rec_result_user_canclled"),
            null,
            ResourceUtils.getString("m4399_rec_result_recharge_cancel"));

    public static final PayResult REPEAT_ORDER = new PayResult(68,
            REPEAT_MARK,
            ResourceUtils.getString("m4399_rec_result_mark_repeat"),
            null,
            ResourceUtils.getString("m4399_rec_sms_hint_prefix") +
                    ResourceUtils.getString("m4399_rec_result_mark_repeat_warmtips")
    );

    /**
     * Maps codes to resource names rather than text, and describe resolves them.
     */
    public static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(NO_NETWORK, "m4399_rec_result_no_network");
        MESSAGES.put(FAILED_FETCH_RESULT, "m4399_rec_result_faile_fetch_online_date");

        MESSAGES.put(SUCCESS, "m4399_rec_result_success");
        MESSAGES.put(ON_PROCESS, "m4399_rec_result_on_process");
        MESSAGES.put(REDIRECT, "m4399_rec_result_order_submitted_tips");
        MESSAGES.put(ERROR_ACTIVITY, "m4399_rec_result_order_error");
        MESSAGES.put(SYSTEM_ABNORMAL, "m4399_rec_result_system_abnormal");
        MESSAGES.put(ERROR_DATA, "m4399_rec_result_error_data");
        MESSAGES.put(REPEAT_MARK, "m4399_rec_result_mark_repeat");

        MESSAGES.put(USER_CANCELED, "m4399_rec_result_user_canclled");
        MESSAGES.put(FAILED, "m4399_rec_result_failed_pay");

        MESSAGES.put(FAILED_ONLINE, "m4399_rec_result_failed_pay_online");
        MESSAGES.put(FAILED_N8B, "m4399_rec_result_failed_exchange_youbi");
        MESSAGES.put(NO_RESULT, "m4399_rec_result_miss_result");
        MESSAGES.put(SMS_SEND_FAILED, "m4399_rec_result_send_sms_failed");
        // Uses the same resource as describe's fallback, so it reads the same as an unknown code.
        MESSAGES.put(NO_ALI_PLUGIN, "m4399_rec_result_failed_unknown");
    }

    private int id;
    private int code;
    private String message;
    private String order;
    private String tips;

    /**
     * Code -1 matches no constant, so isSuccess and isPending both return false.
     */
    public PayResult() {
        id = 68;
        code = -1;
        message = "";
        order = "";
        tips = "";
    }

    public PayResult(int id, int code, String message, String order, String tips) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.order = order;
        this.tips = tips;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: id, code, message, order, tips.
     * Changing the order in one place needs the same change in the other.
     */
    public PayResult(Parcel in) {
        id = in.readInt();
        code = in.readInt();
        message = in.readString();
        order = in.readString();
        tips = in.readString();
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    public static String describe(int code) {
        String text;

        try {
            // A code absent from MESSAGES gives a null name. Any exception while resolving the
            // name falls back to the unknown-failure text.
            text = ResourceUtils.getString(MESSAGES.get(code));
        } catch (Exception e) {
            text = ResourceUtils.getString("m4399_rec_result_failed_unknown");
        }

        return text;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isPending() {
        return code == ON_PROCESS || code == REDIRECT;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

    public String getOrder() {
        return order;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public String toString() {
        return "Result: [" + code + ", " + message + ", " + id + ", " + order + ", " + tips + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(order);
        dest.writeString(tips);
    }
}
