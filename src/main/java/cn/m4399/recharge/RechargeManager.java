/*
 * Sets up and launches the recharge flow. The constructor initialises the account and the two
 * channel parsers; loadConfig can feed in a pay-channel JSON ahead of time, and applyPayChannels
 * sets configReady only when both parsers accept its pay_channels part. init then loads the server
 * config: on success it goes straight to prepareRecharge if configReady, otherwise it fetches the
 * config from the network first; failures are reported through the static callback, which init
 * must have set. prepareRecharge clears and re-requests the balance, then starts RechargeActivity
 * with a channel id chosen from the saved records.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.recharge.core.Account;
import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.core.ChannelStore;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.core.RechargeConfig;
import cn.m4399.recharge.core.RechargeLog;
import cn.m4399.recharge.control.request.YoubiRequest;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.check.AmountChecker;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeManager {
    /**
     * Static, so each init call replaces it for all instances; the asynchronous config and error
     * paths report through it, so init must set it first.
     */
    public static RechargeCallback callback;

    private ConfigHolder channelParser;
    private ChannelStore paramsParser;
    private RechargeConfig rechargeConfig;

    /**
     * Rewritten by every applyPayChannels run that gets a non-null object, so a later failed parse
     * sets it back to false.
     */
    private boolean configReady = false;

    /**
     * 加载 SDK 相关设定
     *
     * @param context
     */
    public RechargeManager(Context context) {
        // The Account singleton is initialised with the context before any request uses it.
        Account.getInstance().init(context);

        channelParser = new ConfigHolder();
        paramsParser = new ChannelStore();
        // 充值对象配置，提供 sdk 默认行为和充值中心外部行为主动请求 config 的能力。
        rechargeConfig = RechargeConfig.getInstance();
    }

    /**
     * 数币余额查询 异步请求
     *
     * @param context  当前请求上下文, 该请求内部会通过 Context 来显示数币进度对话框
     * @param callback 数币余额查询回调
     */
    private static void queryYoubiBalance(Context context, String uid, String token,
                                          String gameUnion, int progressFlags, final YoubiCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        // The token is left out of the log line.
        Logger.debug("inquiryYoubiImpl params: uid=" + uid + ", game_union=" + gameUnion);

        // The reply's state, code, message and data go straight to the caller's callback; the
        // flags and the fetching-balance message are passed to execute.
        new ProgressRequest<String>(context, new YoubiRequest(params),
                new ProgressRequest.ResponseCallback<String>() {
                    @Override
                    public void onResponse(boolean state, int code, String message, String data) {
                        callback.onYoubiResult(state, code, message, data);
                    }
                }).execute(progressFlags, ResourceUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * 外部配置
     */
    public void loadConfig(JSONObject payChannel) {
        Logger.info("Get rec config from outside...");
        // A null object is ignored and leaves configReady as it was; a missing pay_channels key
        // makes optJSONObject return null, which applyPayChannels also ignores.
        if (payChannel != null) {
            rechargeConfig.load(payChannel);
            applyPayChannels(payChannel.optJSONObject("pay_channels"));
        }
    }

    /**
     * 请求充值对象配置
     *
     * @param context
     */
    private void retryLoadConfig(final Context context) {
        Logger.debug("Retry to get rec config from web...");
        rechargeConfig.request(context, false, new RechargeConfig.ConfigCallback() {
            @Override
            public void onConfig(JSONObject payChannel) {
                if (payChannel != null) {
                    applyPayChannels(payChannel.optJSONObject("pay_channels"));
                    // configReady now reflects this response's parse; on failure the caller hears
                    // code 3008 instead of the recharge flow starting.
                    if (configReady) {
                        prepareRecharge(context);
                    } else {
                        callback.onResult(false, 3008,
                                ResourceUtils.getString("m4399_rec_result_access_rec_config_error"));
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // The failure flag set here is cleared by init's next successful server config
                // load.
                callback.onResult(false, code, message);
                RechargeLog.setConfigFailed(true);
            }
        });
    }

    private void applyPayChannels(JSONObject payChannel) {
        if (payChannel != null) {
            // 请求充值对象配置后，对账号中心的配置加以校验，并选择合理的渠道。
            int accountCenterRecTarget = RechargeConfig.getInstance().getRecTarget();
            // Example: an account-centre target of 12 becomes the preferred id only if it is
            // positive, not excluded, and pay_channels has a non-null value under the key "12";
            // isNull is also true for a missing key.
            if (accountCenterRecTarget > 0 && !ChannelConfig.excludedIds.contains(accountCenterRecTarget)) {
                if (!payChannel.isNull(String.valueOf(accountCenterRecTarget))) {
                    // 如果账号中心配置了有效且可信的充值渠道，使用账号中心配置的充值渠道。
                    ChannelConfig.preferredId = accountCenterRecTarget;
                }
            }

            // Both parsers run on the same object even if the first fails, and both must succeed
            // for configReady.
            boolean result1 = channelParser.parse(payChannel);
            boolean result2 = paramsParser.parse(payChannel);
            configReady = result1 && result2;
        }
    }

    /**
     * 初始化 SDK
     *
     * @param callback
     */
    public void init(final Context context, final HashMap<String, String> params,
                     RechargeCallback callback) {

        this.callback = callback;

        // params must be non-null; its "device_info" entry is read here and its "je" entry in the
        // amount check.
        Account.getInstance().setDeviceInfo(params.get("device_info"));

        // Hands the params to the server config holder, loads it, and starts the request with a
        // result callback and a minimum-amount check.
        ServerConfigHolder.getInstance().setParams(params)
                .loadServerConfig()
                .start(new ResultCallback() {
                    @Override
                    public void onResult(ApiResult apiResult) {
                        if (apiResult.isSuccess()) {
                            RechargeLog.setConfigFailed(false);
                            // Skips the network config request when loadConfig already produced
                            // usable channels.
                            if (configReady) {
                                prepareRecharge(context);
                            } else {
                                retryLoadConfig(context);
                            }
                        } else {
                            // 缺少了服务器端配置项
                            RechargeLog.setConfigFailed(true);
                            RechargeManager.callback.onResult(false, 3008,
                                    ResourceUtils.getString("m4399_rec_result_access_rec_config_error"));
                        }
                    }
                }, new AmountChecker() {
                    // 检测金额最小限
                    @Override
                    public boolean check(int minAmount, int savedTarget) {
                        // A missing or unparsable je gives -1, which fails the check for any
                        // non-negative minimum.
                        int amount = NumberUtils.parseInt(params.get("je"), -1);

                        return amount >= minAmount;
                    }
                });
    }

    /**
     * 数币余额查询
     *
     * @param context
     */
    public void prepareRecharge(final Context context) {
        // 在拉取充值渠道配置项前， 清除数币缓存，
        YoubiPayImpl.resetBalance();

        // Uid and token come from the server config loaded in init; getGameUnion needs a settings
        // provider set on RechargeSettings, since it reads through it.
        ServerConfigHolder config = ServerConfigHolder.getInstance();
        queryYoubiBalance(context, config.getUid(),
                config.getToken(), RechargeSettings.getInstance().getGameUnion(),
                ProgressRequest.FLAG_PROGRESS | ProgressRequest.FLAG_MODAL,
                new YoubiCallback() {
                    @Override
                    public void onYoubiResult(boolean result, int code, String message, String balance) {
                        Logger.debug("Pre-inquiry youbi: " + result + ", " + code + ", " + balance);
                        // A failed query leaves the balance as resetBalance cleared it above.
                        if (result) {
                            YoubiPayImpl.setBalance(balance);
                        }
                    }
                });

        // Called right after the balance request is issued, not from its callback.
        startRechargeActivity(context);
    }

    /**
     * 是否支持充值超过指定金额
     *
     * @param isSupport
     */
    public void setSupportExcess(boolean isSupport) {
        // Read back by deducePayId to choose between a channel's supportsExcess and supports
        // checks.
        RechargeSettings.getInstance().setSupportExcess(isSupport);
    }

    /**
     * 打开充值界面
     */
    public void startRechargeActivity(Context context) {
        // 查询保存的充值目标
        int saveId = RechargeLog.getSavedTarget();

        // 0 means no saved target and gives the default 67; any saved target hands the choice to
        // deducePayId, which checks the last paid id rather than this value.
        if (saveId == 0) {
            // 没有保存记录时采用默认渠道
            saveId = 67;
        } else {
            saveId = deducePayId();
        }

        Intent intent = new Intent(context, RechargeActivity.class);
        // The chosen channel id reaches RechargeActivity under the "dId" extra.
        intent.putExtra("dId", saveId);
        context.startActivity(intent);
    }

    /**
     * 推测充值目标，
     * 如果当前充值目标无效或不支持，则采用默认充值对象
     */
    public int deducePayId() {
        int saveId = RechargeLog.getLastPayId();

        // Id 68 and excluded ids fall back to 67 without a channel lookup.
        if ((saveId == 68
                || ChannelConfig.excludedIds.contains(saveId))) {
            // 不可用的渠道，使用默认渠道
            saveId = 67;
        } else {
            // 判断上次支付渠道是否可用，如果不可用，则采用默认渠道
            PayChannel channel = ConfigHolder.getChannel(saveId);

            boolean supported = false;
            // A channel missing from ConfigHolder counts as unavailable.
            boolean unavailable = channel == null || channel.isUnavailable();
            if (!unavailable) {
                boolean excess = RechargeSettings.getInstance().isSupportExcess();
                String amount = ServerConfigHolder.getInstance().getMoney();
                // The amount string from the server config is checked with supportsExcess or
                // supports, depending on the excess setting.
                supported = excess ? channel.supportsExcess(amount) : channel.supports(amount);
            }

            if (unavailable || !supported) {
                // 不可用或不支持指定充值点的充值渠道，采用默认
                saveId = 67;
            }
        }

        Logger.debug("deducePayId: " + saveId);

        return saveId;
    }

    public interface RechargeCallback {
        void onResult(boolean result, int code, String message);
    }

    public interface YoubiCallback {
        void onYoubiResult(boolean result, int code, String message, String data);
    }
}
