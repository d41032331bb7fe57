/*
 * Process-wide singleton holding the SDK's shared state: application context, current activity,
 * device, game and user info, the floating ball and screenshot helpers, and a DevicePrefs storage.
 * init builds these in order and reports success only after the phone-state permission is granted,
 * user info passes its storage-permission check and the game info is built; until then several
 * getters return null. Other classes reach the shared objects through getInstance and build
 * request payloads with the device JSON methods, which concatenate device, game and user fields
 * into one JSON string.
 */
package cn.m4399.operate.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.delaycoupon.DelayCouponManager;
import cn.m4399.operate.model.LoginSession;
import cn.m4399.operate.model.Platform;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.screenshot.ScreenshotHelper;
import cn.m4399.operate.ui.widget.ball.BallManager;
import cn.m4399.recharge.utils.common.DevicePrefs;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.HashMap;

/**
 * Stores global environment configure of SDK
 */
public class SdkEnvironment {
    static SdkEnvironment instance;
    protected Context appContext;
    private Activity currentActivity;
    private Platform deviceInfo;
    private LoginSession gameInfo;
    private UserInfo userInfo;
    private boolean started = false;
    private boolean loginState = false;
    private ScreenshotHelper screenshotHelper;
    private BallManager ballView;
    private boolean exitEnabled = false;
    // 应用是否显示浮动球
    private boolean ballVisible = true;
    private PermissionHelper permissionHelper = new PermissionHelper();
    private DevicePrefs storage;
    private String channelId;
    private DelayCouponManager controlHelper = null;
    private String smDeviceId;

    private SdkEnvironment() {}

    public static SdkEnvironment getInstance() {
        synchronized (SdkEnvironment.class) {
            if (instance == null)
                instance = new SdkEnvironment();
        }
        return instance;
    }

    /**
     * Matches this process's pid against the running app processes and returns that process's
     * name; returns null when the ActivityManager or its process list is unavailable, or when no
     * entry matches.
     */
    private String findProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null)
            return null;

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid)
                return appProcess.processName;
        }
        return null;
    }

    /**
     * Starts the third-party device-ID library only when this process's name equals the package
     * name, that is, in the app's main process, and the config enables it. Otherwise, or when the
     * process name is unknown, smDeviceId stays null and getDeviceJsonWithSm leaves out the extra
     * field.
     */
    private void initSmSdk(Context context) {
        String curProcessName = findProcessName(context);
        String packageName = context.getPackageName();
        if (curProcessName == null)
            return;
        // 只在主进程中初始化数美 SDK
        if (curProcessName.equals(packageName)
            && OperateCenter.getInstance().getConfig().getSMEnable()) {
                com.ishumei.g.a_2.b smConfig = new com.ishumei.g.a_2.b();
                smConfig.cX("YOUR_SM_ORGANIZATION");
                smConfig.M("YOUR_SM_CHANNEL");
                com.ishumei.g.a_2.a(context, smConfig);
                smDeviceId = com.ishumei.g.a_2.getDeviceId();
        }
    }

    public boolean isLoginState() {
        return loginState;
    }

    public void setLoginState(boolean loginState) {
        this.loginState = loginState;
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }

    public void setExitEnabled(boolean exitEnabled) {
        this.exitEnabled = exitEnabled;
    }

    /**
     * The context is cast to Activity for BallManager, so it must be an Activity.
     * ResourceUtils.init runs before any string lookup, including the permission rationale below.
     * Device info is read only after READ_PHONE_STATE is granted.
     */
    public void init(Context context, final ResultCallback resultCallback) {
        this.appContext = context;
        ballView = new BallManager((Activity) appContext);
        screenshotHelper = new ScreenshotHelper(appContext);
        storage = new DevicePrefs(context, "device");
        controlHelper = new DelayCouponManager();

        ResourceUtils.init(appContext);
        initSmSdk(context);

        ApiUrls.init(false);
        deviceInfo = new Platform();
        permissionHelper.requestPermission(
                appContext,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        deviceInfo.init();
                        Logger.debug("DeviceInfo inited: " + deviceInfo);

                        userInfo = new UserInfo();
                        userInfo.checkStoragePermission(new ResultCallback() {
                            @Override
                            public void onResult(ApiResult result) {
                                // A user info failure is passed on to the caller; gameInfo then
                                // stays null.
                                if (result.isSuccess()) {
                                    Logger.debug("UserInfo inited: " + userInfo);
                                    String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
                                    gameInfo = new LoginSession(gameKey);
                                    gameInfo.init();
                                    Logger.info("GameInfo inited: " + gameInfo);
                                    // 只有所有的信息全部获取到，才认为初始化成功
                                    resultCallback.onResult(new ApiResult(0, true, ""));
                                } else {
                                    resultCallback.onResult(result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        // On denial resultCallback is never called; quitGame either ends the
                        // process or asks the user to quit.
                        quitGame();
                    }
                },
                ResourceUtils.getString("m4399_rationale_phone_permission"), Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Destroys the SDK, finishes the current activity and kills the process;
     * without a current activity the user is asked to quit manually.
     */
    public void quitGame() {
        // With no activity to finish, only a toast is shown and the SDK keeps running.
        if (currentActivity == null) {
            Toast.makeText(appContext, ResourceUtils.getString("m4399_com_quit_game_manually"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // If any step throws, the exception is printed and the later steps are skipped, so the
        // process may stay alive.
        try {
            OperateCenter.getInstance().destroy();
            currentActivity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores non-Activity contexts and the activity already stored, so an application context
     * never replaces the current activity.
     */
    public void setCurrentActivity(Context context) {
        if (context instanceof Activity && context != currentActivity)
            currentActivity = (Activity) context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Platform getDeviceInfo() {
        return deviceInfo;
    }

    public LoginSession getGameInfo() {
        return gameInfo;
    }

    /**
     * 刷新数据
     */
    public void refreshUserInfo() {
        // Clears the existing UserInfo in place instead of replacing it; userInfo exists only once
        // init has been granted permission.
        userInfo.clear();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Concatenates quoted key-value pairs into a JSON object string, writing every value,
     * including numbers and the debug flag, as a JSON string. It reads currentActivity,
     * deviceInfo, gameInfo and userInfo, so it needs init to have completed and an activity to be
     * set.
     */
    private String buildDeviceJson() {
        StringBuilder deviceJsonBuilder = new StringBuilder();

        // The screen size comes from the current activity's display metrics and is written as
        // "width*height", e.g. "1080*1920".
        int w = currentActivity.getResources().getDisplayMetrics().widthPixels;
        int h = currentActivity.getResources().getDisplayMetrics().heightPixels;

        // 设备唯一标识
        deviceJsonBuilder.append("{").append("\"DEVICE_IDENTIFIER\":" + "\"" + deviceInfo.getId() + "\",")

                .append("\"SCREEN_RESOLUTION\":" + "\"" + w + "*" + h + "\",")

                // 设备型号
                .append("\"DEVICE_MODEL\":" + "\"" + deviceInfo.getModel() + "\",")

                // 设备型号版本序列号
                .append("\"DEVICE_MODEL_VERSION\":" + "\"" + deviceInfo.getModelVersion() + "\",")

                // 操作系统版本
                .append("\"SYSTEM_VERSION\":" + "\"" + deviceInfo.getSystemVersion() + "\",")

                // 平台类型
                .append("\"PLATFORM_TYPE\":" + "\"" + Platform.getPlatformType() + "\",")

                // SDK 版本号
                .append("\"SDK_VERSION\":" + "\"" + getSdkVersion() + "\",")

                // 游戏实体唯一标识
                .append("\"GAME_KEY\":" + "\"" + gameInfo.getGameKey() + "\",")

                // 当前运行包所属渠道号
                .append("\"CANAL_IDENTIFIER\":" + "\"" + gameInfo.getChannelId() + "\",");

        // SERVER_SERIAL is included only when the user has a non-empty server.
        if (!TextUtils.isEmpty(userInfo.getServer()))
            deviceJsonBuilder.append("\"SERVER_SERIAL\":" + "\"" + userInfo.getServer() + "\",");

        deviceJsonBuilder
                // 当前运行包游戏版本号
                .append("\"GAME_VERSION\":" + "\"" + gameInfo.getVersion() + "\",")

                // 具体游戏标识
                .append("\"BID\":" + "\"" + gameInfo.getBid() + "\",")

                // sim卡标识
                .append("\"IMSI\":" + "\"" + deviceInfo.getImsi() + "\",")

                //手机号
                .append("\"PHONE\":" + "\"" + deviceInfo.getPhone() + "\",");

        // udid
        String udid = deviceInfo.getUdid();
        // A null udid becomes an empty string instead of the text "null" that concatenation would
        // produce.
        udid = udid == null ? "" : udid;

        boolean isDebugMode = OperateCenter.getInstance().getConfig().isDebugEnabled();
        deviceJsonBuilder
                .append("\"UDID\":" + "\"" + udid + "\",")

                .append("\"DEBUG\":" + "\"" + isDebugMode + "\"");

        String ret = deviceJsonBuilder.toString();

        // NETWORK_TYPE and the object's closing brace are appended last; the getDeviceJson
        // variants splice extra fields in just before that brace.
        ret += ",\"NETWORK_TYPE\":" + "\"" + deviceInfo.getNetworkType() + "\"}";

        return ret;
    }

    /**
     * @return 设备信息 JSON，附带当前用户的 uid
     */
    public String getDeviceJson() {
        // Adds the uid by replacing "}" with a UID field plus the brace; e.g. {"A":"1"} becomes
        // {"A":"1","UID":"42"}.
        return buildDeviceJson().replace("}", ",\"UID\":" + "\"" + userInfo.getUid() + "\"}");
    }

    /**
     * 设备信息 JSON，有数美设备标识时一并附带
     */
    public String getDeviceJsonWithSm() {
        // Falls back to the plain device JSON when no device ID from the third-party library is
        // available; otherwise appends DEVICE_IDENTIFIER_SM after UID in the same way.
        if (smDeviceId == null || smDeviceId.isEmpty()) {
            return getDeviceJson();
        }
        return getDeviceJson().replace("}", ",\"DEVICE_IDENTIFIER_SM\":" + "\"" + smDeviceId + "\"}");
    }

    /**
     * 数据手工传入用户id
     */
    public String getDeviceJsonWithUid(String uid) {
        // Same as getDeviceJson, but takes the uid from the caller instead of from userInfo.
        return buildDeviceJson().replace("}", ",\"UID\":" + "\"" + uid + "\"}");
    }

    @Override
    public String toString() {
        return "Device: \n" +
                getDeviceInfo().toString() + "\n" +
                getGameInfo().toString() + "\n" +
                getUserInfo().toString();
    }

    /**
     * Treats a stored empty string like a missing key and returns def in both cases; storage is
     * created in init.
     */
    public String get(String key, String def) {
        String value = storage.getProperty(key, null);
        return TextUtils.isEmpty(value) ? def : value;
    }

    public void setProperty(String key, String value) {
        // Writes made before init creates storage are silently dropped.
        if (storage == null)
            return;

        storage.setProperty(key, value);
    }

    public void setProperties(HashMap<String, String> properties) {
        if (storage == null || properties == null)
            return;

        storage.setProperties(properties);
    }

    public void removeProperty(String key) {
        // Also ignores a null or empty key.
        if (storage == null || TextUtils.isEmpty(key))
            return;

        storage.removeProperty(key);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getSdkVersion() {
        return "2.29.0.0";
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    public Context getAppContext() {
        return appContext;
    }

    public BallManager getBallView() {
        return ballView;
    }

    public DelayCouponManager getControlHelper() {
        return controlHelper;
    }

    public boolean isBallVisible() {
        return ballVisible;
    }

    public void setBallVisible(boolean ballVisible) {
        this.ballVisible = ballVisible;
    }
}
