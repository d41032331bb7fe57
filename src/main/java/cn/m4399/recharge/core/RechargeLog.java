package cn.m4399.recharge.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the recharge flow remembers between runs: the channel of the last finished pay and whether
 * the last config load failed.
 */
public class RechargeLog {

    /**
     * Needs Account's context to be set; the preferences file is private to the app.
     */
    private static SharedPreferences prefs() {
        return Account.getInstance().getContext().getSharedPreferences("m4399_rec_log", Context.MODE_PRIVATE);
    }

    public static void setConfigFailed(boolean failed) {
        // apply saves in the background, but reads in this process see the new value at once.
        prefs().edit().putBoolean("config_failed", failed).apply();
    }

    public static void setLastPayId(int id) {
        prefs().edit().putInt("last_pay_id", id).apply();
    }

    /**
     * @return the saved channel id, 0 when nothing is saved
     */
    public static int getSavedTarget() {
        // Reads the id that setLastPayId writes; getLastPayId returns the same value.
        return prefs().getInt("last_pay_id", 0);
    }

    public static int getLastPayId() {
        return getSavedTarget();
    }
}
