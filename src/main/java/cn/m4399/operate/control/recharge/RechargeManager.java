package cn.m4399.operate.control.recharge;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.RechargeSettings;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The operations SDK's side of the recharge SDK: builds its settings from the SDK config and
 * passes pay config, recharges and the excess setting on.
 */
public class RechargeManager {
    private final cn.m4399.recharge.RechargeManager manager;

    public RechargeManager(Context context) {
        OperateCenterConfig cfg = OperateCenter.getInstance().getConfig();
        // Settings are built from the SDK config before the recharge manager is made; the result
        // of create() is not kept here.
        new RechargeSettings.Builder()
                .setGameUnion(cfg.getGameKey())
                .setGameName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .setOrientation(cfg.getOrientation())
                .setSupportExcess(cfg.isSupporExcess())
                .setServerId(SdkEnvironment.getInstance().getUserInfo().getServer())
                .setTestMode(cfg.isDebugEnabled())
                .create();
        manager = new cn.m4399.recharge.RechargeManager(context);
    }

    public void applyPayConfig(JSONObject payConfig) {
        manager.loadConfig(payConfig);
    }

    public void recharge(Context context, int amount, String merch, String extras,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        UserInfo user = SdkEnvironment.getInstance().getUserInfo();
        HashMap<String, String> params = new HashMap<>();
        // je carries the amount as a decimal string, e.g. 6 becomes "6".
        params.put("je", String.valueOf(amount));
        params.put("device_info", SdkEnvironment.getInstance().getDeviceJson());
        params.put("uid", user.getUid());
        params.put("token", user.getAccessToken());
        params.put("state", user.getState());
        params.put("game_union", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("merch", merch);
        params.put("extras", extras);
        params.put("server", user.getServer());
        // The recharge SDK's result goes straight to the game's listener, unchanged.
        manager.init(context, params, (ok, code, message) -> listener.onRechargeFinished(ok, code, message));
    }

    public void setSupportExcess(boolean excess) {
        manager.setSupportExcess(excess);
    }
}
