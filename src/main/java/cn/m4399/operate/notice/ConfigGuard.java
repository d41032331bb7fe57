/*
 * Readiness checks that run before SDK screens or crash reports rely on global SDK state.
 */
package cn.m4399.operate.notice;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Checks whether the SDK has been configured
 */
public class ConfigGuard {

    /**
     * Returns true when the caller should stop. An unusable or finishing activity is only logged;
     * a missing config also shows a toast and finishes the activity.
     */
    public static boolean checkSdkNotReady(Activity activity) {
        if (null == activity || null == activity.getApplicationContext() || activity.isFinishing()) {
            Logger.error("");
            return true;
        }
        if (OperateCenter.getInstance().getConfig() == null) {
            ToastUtils.show(activity, "");
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * True if any of the four global objects is null. CrashHandler checks this before building a
     * report that dereferences them.
     */
    public static boolean isConfigMissing() {
        return OperateCenter.getInstance().getConfig() == null ||
                SdkEnvironment.getInstance().getGameInfo() == null ||
                SdkEnvironment.getInstance().getDeviceInfo() == null ||
                SdkEnvironment.getInstance().getUserInfo() == null;
    }

}
