/*
 * Process-wide uncaught-exception hook that writes a crash file for exceptions whose stack trace
 * mentions the SDK's own packages, then passes control to whatever handler was installed before
 * it. register captures the previous default handler and installs the singleton; uncaughtException
 * saves the log and then delegates. Each log file under LOG_DIR is named with the crash time in
 * milliseconds. When the global info is available, that same time is written into a report header
 * built from device, game and user data.
 */
package cn.m4399.operate.notice;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ClipboardUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Handles crash of the process of the sdk.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // Singleton instance of CrashHandler.
    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance = null;
    // Crash log directory.
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/m4399_sdk/log";

    /**
     * Set by saveCrashLog just before the file is named, so the error_time in buildReport matches
     * the time in the file name.
     */
    private long time;
    /**
     * Holds the previous default handler and also serves as the already-registered check in
     * register.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /**
     * Created on the first call and reused on every later call.
     */
    public static CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Find or create a crash log file.
     *
     * @param name Name of log file.
     * @return The crash log file.
     */
    private static File getLogFile(String name) {
        File dir = new File(LOG_DIR);
        // Creates the directory tree on first use. A failed mkdirs or createNewFile is only
        // printed, and the File is returned anyway.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        File file = new File(dir, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    private static String stackTraceOf(Throwable throwable) {
        if (null == throwable) {
            return null;
        }
        // Renders the trace into memory with the platform default charset so it can be searched as
        // text.
        ByteArrayOutputStream byteos = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(byteos));
        } finally {
            try {
                byteos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return byteos.toString();
    }

    /**
     * Start listening to the crashes.
     */
    public void register() {
        // Returns early once a previous handler has been captured, so repeated calls do not
        // overwrite it with this instance.
        if (null != defaultHandler) {
            return;
        }

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // The crash is logged before delegation because the previous handler may end the process.
        ex.printStackTrace();
        saveCrashLog(ex);

        if (null != defaultHandler) {
            // Delegating keeps the normal crash behaviour; if no previous handler was captured,
            // nothing more is done here.
            defaultHandler.uncaughtException(t, ex);
        }
    }

    private void saveCrashLog(Throwable ex) {
        if (null == ex) {
            return;
        }
        String stackMsg = stackTraceOf(ex);
        // Crashes that come only from host-game code leave no file. For example, a trace whose
        // frames are all com.example classes returns here.
        if (!isSdkException(stackMsg)) {
            Log.d("handleException ", "");
            return;
        }
        time = System.currentTimeMillis();
        File logFile = getLogFile("m4399OperateSDK-crash-" + String.valueOf(time) + ".txt");
        // try-with-resources closes the writer and the stream even when writing fails. Any
        // exception is printed, and the crash still goes on to the previous handler.
        try (FileOutputStream fos = new FileOutputStream(logFile);
             PrintWriter writer = new PrintWriter(fos)) {
            // Before the SDK has its device, game and user info, only the stack trace is written.
            writer.append(ConfigGuard.isConfigMissing() ? "" : buildReport());
            ex.printStackTrace(writer);

            writer.flush();
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one key=value line per field. getDeviceInfo, getGameInfo and getUserInfo are
     * dereferenced without null checks, which is why saveCrashLog calls
     * ConfigGuard.isConfigMissing first. saveCrashLog writes the stack trace directly after the
     * returned text.
     */
    private String buildReport() {
        String deviceId = "device_id=" + SdkEnvironment.getInstance().getDeviceInfo().getId() + "\n";
        String deviceModel = "device_model=" + SdkEnvironment.getInstance().getDeviceInfo().getModel() + "\n";
        String deviceModelVersion = "device_model_version=" + SdkEnvironment.getInstance().getDeviceInfo().getModelVersion() + "\n";
        String platformType = "device_plateform_type=" + SdkEnvironment.getInstance().getDeviceInfo().getPlatformType() + "\n";
        String imsi = "device_sim_imsi=" + ClipboardUtils.getImsi(SdkEnvironment.getInstance().getAppContext()) + "\n";
        String networkType = "device_network_type=" + ClipboardUtils.getNetworkType(SdkEnvironment.getInstance().getAppContext()) + "\n";
        String phoneNumber = "device_phone=" + ClipboardUtils.getPhoneNumber(SdkEnvironment.getInstance().getAppContext()) + "\n";

        String gameKey = "app_game_key=" + SdkEnvironment.getInstance().getGameInfo().getGameKey() + "\n";
        String gameVersion = "app_version=" + SdkEnvironment.getInstance().getGameInfo().getVersion() + "\n";
        String packageName = "app_pkg_name=" + SdkEnvironment.getInstance().getGameInfo().getPackageName() + "\n";

        String sdkVersion = "sdk_version=" + "2.29.0.0" + "\n";
        String sdkName = "sdk_name=" + "4399运营SDK" + "\n";

        String uid = "user_id=" + SdkEnvironment.getInstance().getUserInfo().getUid() + "\n";
        String userName = "user_name=" + SdkEnvironment.getInstance().getUserInfo().getName() + "\n";
        String userState = "user_state=" + SdkEnvironment.getInstance().getUserInfo().getState() + "\n";

        String errorTime = "error_time=" + time + "\n";
        String errorMessage = "error_msg=" + "";

        StringBuilder report = new StringBuilder();
        report.append(deviceId).append(deviceModel).append(deviceModelVersion)
                .append(platformType).append(imsi)
                .append(networkType).append(phoneNumber)
                .append(gameKey).append(gameVersion).append(packageName)
                .append(sdkVersion).append(sdkName)
                .append(uid).append(userName).append(userState)
                .append(errorTime).append(errorMessage);

        return report.toString();
    }

    /**
     * Uses a plain substring search over the whole printed trace, so a matching frame anywhere in
     * it, including in "Caused by" sections, counts.
     */
    private boolean isSdkException(String stackMsg) {
        return (stackMsg.contains("cn.m4399.operate") || stackMsg.contains("cn.m4399.recharge"));
    }
}
