package cn.m4399.operate.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ClipboardUtils;

/**
 * The device: id, model, system, SIM and network. SIM values are read by init(), once the phone
 * state permission is granted; "" where the platform refuses.
 */
public class Platform {
    private String id = "";
    private String imsi = "";
    private String phone = "";
    /** From the game-centre app; null until asked. */
    private String udid;

    /**
     * Overwrites all three values on each call.
     */
    public void init() {
        Context context = SdkEnvironment.getInstance().getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; "" keeps getId non-null.
        id = androidId == null ? "" : androidId;
        imsi = ClipboardUtils.getImsi(context);
        phone = ClipboardUtils.getPhoneNumber(context);
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        // Read from Build on each call, not cached.
        return Build.MODEL;
    }

    public String getModelVersion() {
        return Build.DISPLAY;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Static, because the value is the same for every device.
     */
    public static String getPlatformType() {
        return "android";
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    public String getNetworkType() {
        return ClipboardUtils.getNetworkType(SdkEnvironment.getInstance().getAppContext());
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    @Override
    public String toString() {
        return "Platform [id=" + id + ", model=" + getModel() + ", system=" + getSystemVersion()
                + ", imsi=" + imsi + ", phone=" + phone + ", udid=" + udid + "]";
    }
}
