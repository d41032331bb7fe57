package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.operate.control.init.SdkInitializer;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.recharge.RechargeManager;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.core.ErrorMessages;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ConfigGuard;
import cn.m4399.operate.notice.CrashHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * SDK entry point and process-wide singleton. Most public calls return early with an error when
 * ConfigGuard reports the configuration missing.
 */
public class OperateCenter {
    /*
     * 控制模块
     */
    private AccountController accountController = null;
    private SdkInitializer initManager = null;
    //数据采集
    private DataCollector dataCollector = null;

    private RechargeManager rechargeManager = null;

    private OperateCenterConfig config;

    private OnInitGloabListener initListener;
    //单例
    private static OperateCenter instance;

    private OperateCenter() {

    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance.
     */
    public static OperateCenter getInstance() {
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * 通过错误码获取错误信息
     *
     * @param errorCode 错误码
     */
    public static String getResultMsg(int errorCode) {
        // Codes absent from ErrorMessages fall back to the "unknown circumstance" string.
        return ErrorMessages.messages.get(errorCode, ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"));
    }

    public void destroy() {
        Logger.debug("DESTROY SDK...");
        // Any failure during teardown, including a null ball view, is caught and only printed.
        try {
            if (dataCollector != null) {
                dataCollector.destroy();
            }
            SdkEnvironment.getInstance().getBallView().destroy();
            UpdateManager.getInstance().destroy();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    /**
     * 设置配置管理
     *
     * @param config 配置实例
     */
    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    /**
     * 初始化SDK
     *
     * @param context
     * @param listener 初始化请求监听器
     */
    public void init(final Context context, OnInitGloabListener listener) {
        // Only runs above API 27. The reflection failure is caught inside the method, so init
        // always continues.
        if (Build.VERSION.SDK_INT > 27) {
            disableHiddenApiWarning();
        }
        CrashHandler.getInstance().register();
        this.initListener = listener;
        // The current activity is set before environment init, because modules may need it in the
        // callback.
        SdkEnvironment.getInstance().setCurrentActivity(context);
        SdkEnvironment.getInstance().init(context, new ResultCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    Logger.debug("Init base info success: %s", result.toString());
                    // Modules are created only after a successful environment init. On failure
                    // they stay null, and only the log records it.
                    initModules(context);
                } else {
                    Log.v("OperateSDK", "Init SDK Environment Failed...");
                }
            }
        });
    }


    private void disableHiddenApiWarning() {
        try {
            // Looks up a private constructor of a framework class and sets it accessible; the
            // result is discarded.
            Class clazz = Class.forName("android.content.pm.PackageParser$Package");
            if (clazz != null) {
                clazz.getDeclaredConstructor(new Class[]{String.class}).setAccessible(true);
            }
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            if (activityThreadClass != null) {
                Method declaredMethod = activityThreadClass.getDeclaredMethod("currentActivityThread", new Class[0]);
                if (declaredMethod != null) {
                    declaredMethod.setAccessible(true);
                    Object activityThread = declaredMethod.invoke(null, new Object[0]);
                    // Sets ActivityThread.mHiddenApiWarningShown to true on the current thread
                    // object. Any missing member throws and is caught below.
                    Field declaredField = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
                    declaredField.setAccessible(true);
                    declaredField.setBoolean(activityThread, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化各功能模块
     */
    private void initModules(final Context context) {
        /*
         * 初始化模块
         */
        initManager = new SdkInitializer(context);
        // All managers are created before initManager.init, because its callbacks use
        // dataCollector and rechargeManager.
        dataCollector = new DataCollector(context);
        accountController = new AccountController(context);
        rechargeManager = new RechargeManager(context);
        //初始化软件自动更新模块
        UpdateManager.getInstance().init(context);
        initManager.init(new SdkInitializer.InitCallback() {
            @Override
            public void onConfigLoaded(JSONObject settings) {
                // 加载配置信息
                dataCollector.startSchedules(settings.optJSONObject("operate_config"));
                rechargeManager.applyPayConfig(settings.optJSONObject("pay_config"));
                UpdateManager.getInstance().onConfigLoaded();
            }

            /**
             * Sdk初始化完成后返回用户信息
             * @param success 初始化结果
             * @param user 用户信息
             */
            @Override
            public void onInitFinished(boolean success, User user) {
                // Throws NullPointerException if init was called with a null listener.
                OperateCenter.getInstance().getOnInitGloabListener().onInitFinished(success, user);
                AccountController.onSdkInited(success);
            }
        });
    }


    //==========================================================================
    // 自动更新
    //==========================================================================

    /**
     * 主动检测是否需要游戏更新
     *
     * @param context
     * @param l       回调监听
     */
    public void doCheck(Context context, final OnCheckFinishedListener l) {
        // Returns without calling the listener when the configuration is missing.
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:doCheck()");
            return;
        }
        SdkEnvironment.getInstance().setCurrentActivity(context);
        // When auto update is adapted, manual checks always report InvalidUpgrade (code 7).
        if (SdkEnvironment.getInstance().getGameInfo().isAutoUpdateAdapted()) {
            Logger.warn("Autoupdae has been adapted, and manual locate is forbit.");
            l.onCheckResponse(UpgradeInfo.InvalidUpgrade);
            return;
        }
        UpdateManager.getInstance().checkUpdate(l);
    }

    /**
     * 下载更新)
     *
     * @param context
     * @param l       回调监听
     */
    public void doDownload(Context context, final OnDownloadListener l) {
        UpdateManager.getInstance().download(l);
    }

    /**
     * 进行安装(在安装界面会自动退出运行的程序)
     *
     * @param context
     */
    public void doInstall(Context context) {
        UpdateManager.getInstance().install();
    }


    //==========================================================================
    // 账号管理使用方法
    //==========================================================================

    /**
     * 用户登录
     *
     * @param context  上下文使用Activity，不能传入ApplicationContext
     * @param olistner 登录结果返回监听
     */
    public void login(Context context, OnLoginFinishedListener olistner) {
        SdkEnvironment.getInstance().setCurrentActivity(context);
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:login");
            // -153 marks missing configuration; the same code is used by switchAccount and
            // recharge.
            olistner.onLoginFinished(false, -153, null);
        } else if (initManager == null || !initManager.isInited()) {
            // Code 21 is reported while SdkInitializer has not finished, with an empty User rather
            // than null.
            olistner.onLoginFinished(false, 21, new User());
        } else {
            accountController.login(context, olistner);
            // Casts to Activity, so an application context fails here with ClassCastException.
            SdkEnvironment.getInstance().getBallView().setActivity((Activity) context);
            SdkEnvironment.getInstance().getBallView().create();
        }
    }

    /**
     * 切换登录
     * 会自动注销上一次的账号
     *
     * @param context  上下文使用Activity，不能传入ApplicationContext
     * @param olistner 登录结果返回监听
     */
    public void switchAccount(Context context, OnLoginFinishedListener olistner) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:switchAccount");
            olistner.onLoginFinished(false, -153, null);
        } else {
            // Logs out with true before logging in again; login repeats the configuration check
            // and reports code 21 while the modules are not yet set up.
            if (accountController != null) {
                accountController.logout(true);
            }
            login(context, olistner);
        }
    }

    /**
     * 跨区登录功能
     *
     * @param serverName 区服信息
     */
    public void setServer(String serverName) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setServer()");
            return;
        }
        accountController.setServer(serverName);
    }

    /**
     * 用户登出（silent）
     */
    public void logout() {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:logout");
            return;
        }
        accountController.logout(false);
    }

    /**
     * 退出游戏，由内嵌UI显示，结果通过监听返回
     */
    public void shouldQuitGame(Activity activity, final OnQuitGameListener l) {
        // A null listener is treated like missing configuration and the call is silently dropped.
        if (ConfigGuard.isConfigMissing() || l == null) {
            Logger.error("not init or sdk process is killed,method:shouldQuitGame()");
            return;
        }
        SdkEnvironment.getInstance().setCurrentActivity(activity);
        accountController.quitGame(activity, l);
    }

    /**
     * 实名认证
     *
     * @param context
     */
    public void nameAuthentication(Activity context, NameAuthSuccessListener listener) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:nameAuthentication()");
            return;
        }
        // Requires a logged-in account; otherwise it only shows a toast and the listener is never
        // called.
        if (isLogin() == false) {
            Toast.makeText(context, ResourceUtils.getString("m4399_ope_error_unlogin"), Toast.LENGTH_SHORT).show();
            return;
        }
        accountController.nameAuthentication(context, listener);
    }

    /**
     * 获取当前登录的用户
     *
     * @return User实例
     */
    public User getCurrentAccount() {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:getCurrentAccount()");
            // Returns an empty User rather than null when not configured.
            return new User();
        }
        return accountController.getCurrentAccount();
    }

    /**
     * 移除缓存用户信息
     *
     * @param accountId 用户名
     * @return true 移除成功
     */
    public boolean removeCacheAccount(String accountId) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:removeCacheAccount()");
            return false;
        }
        return accountController.removeCacheAccount(accountId);
    }

    /**
     * 获取缓存用户信息列表
     *
     * @return 用户列表
     */
    public String[] getCacheAccounts() {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:getCacheAccounts()");
            return null;
        }
        return accountController.getCacheAccounts();
    }

    /**
     * 获取当前登录状态
     *
     * @return boolean，true，已登录；false,未登录
     */
    public boolean isLogin() {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:isLogin()");
            return false;
        }
        return AccountController.isLogin();
    }


    /**
     * 调出游戏论坛
     *
     * @param context
     */
    public void showGameForum(Activity context) {
        accountController.showGameForum(context);
    }

    /**
     * 打开游戏圈某个主题
     *
     * @param context
     * @param topicId
     */
    public void showGameCircleDetail(Activity context, int topicId) {
        accountController.showGameCircleDetail(context, topicId);
    }

    /**
     * 调出游戏点评分区
     *
     * @param context
     */
    public void showGameCommentArea(Activity context) {
        accountController.showGameCommentArea(context);
    }

    //==========================================================================
    // 充值
    //==========================================================================

    /**
     * 调用充值接口
     *
     * @param context  必须传入Activity对象，否则调不起充值界面
     * @param amount   充值金额
     * @param merch    商户号
     * @param extras   服务器通知参数
     * @param listener 充值状态监听器
     */
    public void recharge(Context context, int amount, String merch, String extras,
                         OnRechargeFinishedListener listener) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:recharge()");
            listener.onRechargeFinished(false, -153,
                    ResourceUtils.getString("m4399_ope_process_killed"));
            return;
        }
        SdkEnvironment.getInstance().setCurrentActivity(context);
        rechargeManager.recharge(context, amount, merch, extras, listener);
    }

    /**
     * 超出金额的时候｛回调接口和下面的值取一个即可}
     *
     * @param excess
     * @return void
     */
    public void setSupportExcess(boolean excess) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setSupportExcess()");
            return;
        }
        rechargeManager.setSupportExcess(excess);
    }

    /**
     * 初始化监听
     *
     * @return OnInitGloabListener
     */
    public final OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }


    /**
     * 请求绑定手机号
     *
     * @param context
     * @param listener 绑定结果监听
     */
    public void bindPhone(Context context, final OnPhoneBindResultListener listener) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:bindPhone()");
            // -4 matches the phoneBound code in User for a killed SDK process.
            listener.onPhoneBindResult(-4, "SDK进程被杀");
            return;
        }
        accountController.bindPhone(context, listener);
    }

    /**
     * 查询手机绑定状态
     *
     * @param listener
     */
    public void checkBindPhoneState(final OnCheckPhoneBindStateListener listener) {
        if (ConfigGuard.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:checkBindPhoneState()");
            listener.onCheckPhoneBindState(-4, "SDK进程被杀");
            return;
        }
        accountController.checkBindPhoneState(listener);
    }

    //==========================================================================
    // 内置回调接口
    //==========================================================================

    /**
     * 初始化监听回调
     * SDK初始化成功之后回调；用于切换账号，注销账号回调,异常回调
     */
    public static interface OnInitGloabListener {
        /**
         * SDK初始化成功之后回调
         *
         * @param remaining
         * @param user
         */
        public void onInitFinished(boolean remaining, User user);

        /**
         * 用于切换账号回调
         *
         * @param result
         * @param info
         */
        public void onSwitchUserAccountFinished(boolean result, User info);

        /**
         * 用于注销账号回调
         *
         * @param status
         * @param statusMsg
         */
        public void onUserAccountLogout(boolean status, int statusMsg);
    }

    /**
     * 登录回调
     */
    public static interface OnLoginFinishedListener {
        /**
         * @param isSuccess 是否成功
         * @param result    登录结果
         * @param user      User实例
         */
        public void onLoginFinished(boolean isSuccess, int result, User user);
    }

    /**
     * 升级扫描回调
     */
    public static interface OnCheckFinishedListener {
        /**
         * @param result 更新结果
         */
        public void onCheckResponse(UpgradeInfo result);
    }

    /**
     * 退出游戏结果回调
     */
    public static interface OnQuitGameListener {
        /**
         * 退出游戏确认回调
         * 若准备退出游戏需要游戏客户端调用finish（）方法，使游戏自身生命周期被掌控
         *
         * @param isExit 是否退出游戏
         */
        public void onQuitGame(boolean isExit);
    }

    /**
     * 下载回调
     */
    public static interface OnDownloadListener {
        //开始更新
        public void onDownloadStart();

        /**
         * 更新进度
         *
         * @param current 已下载大小
         * @param total   总大小
         */
        public void onDownloadProgress(long current, long total);

        //更新失败
        public void onDownloadFail(int errorCode, String message);

        //更新成功
        public void onDownloadSuccess();
    }

    /**
     * 充值回调
     */
    public static interface OnRechargeFinishedListener {
        /**
         * 充值结果回调
         *
         * @param isSuccess 是否充值成功；
         *                  {@code true} 充值成功，
         *                  {@code false} 充值失败；
         * @param result    充值状态码
         * @param resultMsg 结果描述
         */
        public void onRechargeFinished(boolean isSuccess, int result, String resultMsg);
    }

    /**
     * 电话绑定监听
     */
    public static interface OnPhoneBindResultListener {
        public void onPhoneBindResult(int resultCode, String resultMsg);
    }

    /**
     * 获取手机绑定状态监听
     */
    public static interface OnCheckPhoneBindStateListener {
        public void onCheckPhoneBindState(int resultCode, String resultMsg);
    }

    public interface NameAuthSuccessListener {
        void onAuthSuccess(int resultMsg);
    }

    /**
     * 截屏监听
     */
    public interface OnScreenshotListener {
        void onGetData(int resultCode, Intent data);
    }

    //==========================================================================
    // 其他
    //==========================================================================
    public static final String getVersion() {
        // SDK version string reported to callers.
        return "2.29.0.0";
    }
}
