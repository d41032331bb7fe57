/*
 * Hands a server-created SMS order to the HPay SDK. onOrderReceived keeps the response,
 * initializes the SDK with the merchant and app ids from it, a channel id from the device info and
 * the game name, sets the user info, and starts the SDK payment with this object as its callback.
 * payResult turns the SDK status into a PayResult. Cancels also cancel the order, success or
 * pending results start a result query, and everything else finishes. The saved orderData is used
 * only in failure reports.
 */
package cn.m4399.recharge.control.payimpl.sms;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.core.StatsReporter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.core.Account;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.Logger;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS payment implementation with hpay channel.
 */
public class HPayPayImpl extends BasePayImpl implements HPaySdkCallback {
    /**
     * Kept only for the failure report in payResult.
     */
    private JSONObject orderData;

    public HPayPayImpl(FragmentActivity activity, int id) {
        super(activity, id);

        // SDK debug logging is switched on each time an instance is created.
        HPaySdkAPI.setLogDebug(true);
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        orderData = data;
        String merid = data.optString("merid", "");
        String appid = data.optString("appid", "");
        String channelid = getChannelId();
        String cpname = RechargeSettings.getInstance().getGameName();
        String kfphone = ConfigHolder.forChannel(payId).service.phone;
        Logger.debug("Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
                merid, appid, channelid, cpname, kfphone);
        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(), merid, appid, cpname, channelid, kfphone);

        HPaySdkAPI.setUserInfo(payInfo.getUid(), Account.getPhone(), "");

        String payid = data.optString("payid", "");
        // The money string is parsed as an integer and scaled by 100; for example "6" gives 600. A
        // decimal string such as "6.5" makes parseInt throw.
        int cost = Integer.parseInt(payInfo.getMoney()) * 100;
        String payname = payInfo.getGoodsName();
        // codeType defaults to "0"; a non-numeric value makes Integer.valueOf throw before the SDK
        // starts.
        int codetype = Integer.valueOf(data.optString("codeType", "0"));
        Logger.debug("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
                payid, orderId, cost, payname, codetype);
        // Passing this routes the SDK outcome to payResult.
        HPaySdkAPI.startHPaySdk(activity, codetype, orderId, payid, cost, payname, this);
    }

    /**
     * Falls back to "1000" when the device info is not valid JSON or has no UDID.
     */
    private String getChannelId() {
        // Example: device info {"UDID":"abc"} gives "abc"; valid JSON without UDID, or text that
        // is not JSON, gives "1000".
        try {
            JSONObject obj = new JSONObject(Account.getInstance().getDeviceInfo());
            if (obj != null) {
                return obj.optString("UDID", "1000");
            }
        } catch (JSONException e) {
            // do nothing
        }

        return "1000";
    }

    @Override
    public void payResult(HPaySdkResult obj) {
        Logger.debug(obj);
        // The contact hint is attached to pending, failed and unknown results, but not to success.
        String customerPhone = stringOf("m4399_rec_sms_hint_prefix") + ConfigHolder.forChannel(payId).service.contact;
        PayResult r;
        switch (obj.getPayStatus()) {
            case 1:
                // paid
                r = new PayResult(payId, PayResult.SUCCESS,
                        PayResult.describe(PayResult.SUCCESS),
                        orderId, null);
                break;
            case 2:
                // failed
                JSONObject info = new JSONObject();
                try {
                    info.put("params", orderData.toString());
                    info.put("reason", obj.getFailedMsg());
                    // The event name embeds the payment id, for example "pay.third.117.invoke_api"
                    // for id 117.
                    StatsReporter.report(String.format("pay.third.%s.invoke_api", "" + payId), info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When the SDK says the result should be queried, the failure is treated as
                // pending and goes to queryResult instead of finishing as failed.
                if (obj.getQuery()) {
                    r = new PayResult(payId, PayResult.ON_PROCESS,
                            PayResult.describe(PayResult.ON_PROCESS),
                            orderId, customerPhone);
                } else {
                    r = new PayResult(payId, PayResult.FAILED,
                            obj.getFailedMsg(), orderId, customerPhone);
                }
                break;
            case 3:
                // canceled
                r = PayResult.CANCELED;
                break;
            default:
                // Any other status becomes code 7020 with its stock description; it finishes
                // unless PayResult counts that code as success or pending.
                r = new PayResult(payId, 7020,
                        PayResult.describe(7020),
                        orderId, customerPhone);
                break;
        }

        // A user cancel first cancels the order and then finishes with the shared CANCELED result.
        if (r.getCode() == PayResult.USER_CANCELED) {
            cancelOrder();
            finishWith(PayResult.CANCELED);
        } else if (r.isSuccess() || r.isPending()) {
            queryResult();
        } else {
            finishWith(r);
        }
    }

    public static class Factory implements PayImpl.PayImplCreator {
        @Override
        public PayImpl newInstance(FragmentActivity activity, int id) {
            return create(activity, id);
        }

        public HPayPayImpl create(FragmentActivity activity, int id) {
            return new HPayPayImpl(activity, id);
        }
    }
}
