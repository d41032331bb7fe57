package cn.m4399.recharge.core;

import android.content.Context;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

/**
 * The paying device and account: the device info JSON of the current recharge and the app context.
 */
public class Account {
    private static Account instance;

    private Context context;
    private String deviceInfo;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so that no activity is held by this singleton.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The "PHONE" of the device info, "" when there is none.
     */
    public static String getPhone() {
        try {
            // Null or malformed deviceInfo makes the JSONObject constructor throw, which is caught
            // and gives "". A missing key also gives "".
            return new JSONObject(getInstance().deviceInfo).optString("PHONE");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The phone bound to the account, null when none is bound.
     */
    public static String getRegisterPhone() {
        String phone = SdkEnvironment.getInstance().getUserInfo().getBindedPhone();
        // Whatever NumberUtils counts as empty becomes null, so callers test only for null.
        return NumberUtils.isEmpty(phone) ? null : phone;
    }
}
