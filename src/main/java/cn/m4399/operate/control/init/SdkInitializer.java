/*
 * Runs SDK start-up. It loads the native library and starts a background channel-id lookup if no
 * id is stored. It then gets a udid from an external bound service when none is known, and after
 * that loads the remote config, pre-inits the account center and checks the session. The udid step
 * is asynchronous: the result, a failure or a 1.5 s timeout each arrive as a message on mHandler,
 * which then runs initSdkConfig. The caller's InitCallback receives the config when it loads and
 * the session outcome when the check answers.
 */
package cn.m4399.operate.control.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.core.ConfigLoader;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.SessionChecker;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

public class SdkInitializer {
    private final int MSG_UDID_RESULT = 0;
    private final int MSG_UDID_FAILED = 1;
    private final int MSG_UDID_TIMEOUT = 2;
    private Context context;
    private AccountCenterHelper accountCenterHelper;
    private SessionChecker sessionChecker;
    private ConfigLoader configFetcher;
    private InitCallback callback;
    /**
     * Set in both session-check callbacks, so isInited turns true only after the session check has
     * answered, whether it succeeded or failed.
     */
    private boolean initialized;
    private boolean udidReady;
    private ITaskBinder taskBinder;
    private ChannelServiceConnection channelConnection;

    /**
     * All udid outcomes meet here on the main thread. udidReady makes sure initSdkConfig runs
     * once, for whichever of result, failure and timeout comes first.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_UDID_RESULT && !udidReady) {
                String udId = (String) msg.obj;
                // An empty result is stored as "", the same value that failure and timeout store.
                if (NumberUtils.isEmpty(udId)) {
                    SdkEnvironment.getInstance().getDeviceInfo().setUdid("");
                } else if (!udId.startsWith("1000")) {
                    // Ids starting with "1000" are not stored.
                    SdkEnvironment.getInstance().getDeviceInfo().setUdid(udId);
                }
                udidReady = true;
                unbindChannelService();
                initSdkConfig();
            } else if (msg.what == MSG_UDID_FAILED && !udidReady) {
                SdkEnvironment.getInstance().getDeviceInfo().setUdid("");
                udidReady = true;
                unbindChannelService();
                initSdkConfig();
            } else if (msg.what == MSG_UDID_TIMEOUT) {
                // The timeout message is never cancelled, so it also arrives after an earlier
                // result or failure; in that case udidReady is already true and it only logs.
                Logger.debug("Read udid timeout...?: "
                        + SdkEnvironment.getInstance().getDeviceInfo().getUdid());

                if (!udidReady) {
                    SdkEnvironment.getInstance().getDeviceInfo().setUdid("");
                    udidReady = true;
                    unbindChannelService();

                    initSdkConfig();
                }
            }

            return false;
        }

        // Also reached after a failed bind, where the connection was never bound; any exception
        // from unbinding is only logged.
        private void unbindChannelService() {
            try {
                if (channelConnection != null) {
                    context.unbindService(channelConnection);
                }
            } catch (Exception e) {
                Logger.debugFormat("Unbind udid service: %s", e.getMessage());
            }
        }
    });

    public SdkInitializer(Context context) {
        this.context = context;
        this.accountCenterHelper = new AccountCenterHelper(context);
        this.sessionChecker = new SessionChecker();
        this.configFetcher = new ConfigLoader(context);
        this.initialized = false;
    }

    /**
     * If the native library fails to load, failure goes to the global init listener instead of the
     * given callback, and no further start-up step runs.
     */
    public void init(InitCallback callback) {
        this.callback = callback;

        if (!loadNativeLibrary()) {
            OperateCenter.getInstance().getOnInitGloabListener()
                    .onInitFinished(false, new User());
            return;
        }

        startChannelFetch();
        bindChannelService();
    }

    private boolean loadNativeLibrary() {
        try {
            System.loadLibrary("m4399OperateSDKNative");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void startChannelFetch() {
        if (NumberUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getChannelId())) {
            // executeOnExecutor exists only from API 11, where execute runs tasks serially; the
            // thread pool executor keeps this lookup from queueing behind other AsyncTasks.
            if (Build.VERSION.SDK_INT > 10) {
                new ChannelIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ChannelIdTask().execute();
            }
        }
    }

    private void bindChannelService() {
        String udid = SdkEnvironment.getInstance().getDeviceInfo().getUdid();
        Logger.debug("GameCenter Channel Id: "
                + SdkEnvironment.getInstance().getDeviceInfo().getUdid());

        // The service is asked only when the udid is null; any stored value, including "", skips
        // straight to initSdkConfig.
        if (udid == null) {
            channelConnection = new ChannelServiceConnection();
            Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service");
            intent.setPackage("com.m4399.gamecenter");

            boolean result = context.bindService(
                    intent,
                    channelConnection,
                    Context.BIND_AUTO_CREATE);
            if (!result) {
                // A failed bind goes through the handler like the other outcomes, so start-up
                // continues on the same path.
                mHandler.obtainMessage(MSG_UDID_FAILED).sendToTarget();
                Logger.error("Unable to start game center channel service...");
            } else {
                // Stop waiting for the udid after 1.5 seconds.
                mHandler.sendEmptyMessageDelayed(MSG_UDID_TIMEOUT, 1500);
            }
        } else {
            initSdkConfig();
        }
    }

    /**
     * Starts the config load and the session check without either waiting for the other. A config
     * failure is only logged, so onInitFinished depends on the session check alone.
     */
    private void initSdkConfig() {
        configFetcher.load(true, new ConfigLoader.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                callback.onConfigLoaded(resp);
            }

            @Override
            public void onFailure() {
                Logger.info("Failed to pre-init sdk config...");
            }
        });

        accountCenterHelper.preInit();

        sessionChecker.check(context, true, new SessionChecker.Callback() {
            @Override
            public void onSuccess(User user) {
                initialized = true;
                callback.onInitFinished(true, user);
            }

            @Override
            public void onFailure(int code, String msg, String ext) {
                initialized = true;
                callback.onInitFinished(false, new User());
            }
        });

        showDebugDialog();
    }

    private void showDebugDialog() {
        OperateCenterConfig sdkConfig = OperateCenter.getInstance().getConfig();
        // The debug notice appears only when the global config exists and has debug enabled; its
        // button just dismisses it.
        if (sdkConfig != null && sdkConfig.isDebugEnabled()) {
            new BaseDialog.Builder(context)
                    .setTitle(ResourceUtils.getString("m4399_ope_prompt_sdk_version")
                            + "2.29.0.0")
                    .setMessage(ResourceUtils.getString("m4399_ope_prompt_debug_mode"))
                    .setSize(new Pair<>(-1, -2))
                    .setPositiveButton(ResourceUtils.getString("m4399_ope_prompt_know_and_close"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            }
                    ).create().show();
        }
    }

    public boolean isInited() {
        return initialized;
    }

    private class ChannelServiceConnection implements ServiceConnection {

        /**
         * The service calls this on a binder thread, so the udid is handed to mHandler instead of
         * being handled here. The callback then unregisters itself from the service.
         */
        private ISdkTaskCallback udidCallback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String s) throws RemoteException {
                Logger.debug("onGetUdId: " + s);
                mHandler.obtainMessage(MSG_UDID_RESULT, s).sendToTarget();

                // taskBinder is assigned in onServiceConnected before this callback is registered,
                // so it is set by the time a udid arrives.
                taskBinder.unregisterCallback(udidCallback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskBinder = ITaskBinder.Stub.asInterface(service);

            try {
                taskBinder.registerCallback(udidCallback);
                taskBinder.getGameBoxUdId();
            } catch (Exception e) {
                // A failure to register or to request the udid counts as a udid failure, so
                // start-up continues without waiting for the timeout.
                e.printStackTrace();

                Logger.error("Game center has no such service...");
                mHandler.obtainMessage(MSG_UDID_FAILED).sendToTarget();
            }
        }

        /**
         * Does nothing; if the service goes away before answering, the pending timeout still ends
         * the wait.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Both methods are called from inside the ConfigLoader and SessionChecker callbacks that
     * initSdkConfig passes.
     */
    public interface InitCallback {
        void onInitFinished(boolean success, User user);

        void onConfigLoaded(JSONObject resp);
    }
}
