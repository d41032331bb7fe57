package cn.m4399.operate.core;

/**
 * The temp account's suid and whether it is bound to a login, kept in the SDK's device settings so
 * every new instance sees the last values.
 */
public class TempAccount {

    public String getSuid() {
        // Stored as a string. Reads "" until first set, which is distinct from the "-1" and "0"
        // markers.
        return SdkEnvironment.getInstance().get("temp_suid", "");
    }

    /**
     * @param suid "-1" when the request failed or was cancelled, "0" when there is none or it is
     *             bound by RID
     */
    public void setSuid(String suid) {
        SdkEnvironment.getInstance().setProperty("temp_suid", suid);
    }

    public boolean isBound() {
        // An unset value reads as false.
        return Boolean.parseBoolean(SdkEnvironment.getInstance().get("temp_bound", "false"));
    }

    public void setBound(boolean bound) {
        SdkEnvironment.getInstance().setProperty("temp_bound", String.valueOf(bound));
    }
}
