/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the user's settings and the calls to its server (base: the m4399.server.base property). */
package com.arcsoft.hpay100.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.arcsoft.hpay100.HPayAPComponent;
import com.arcsoft.hpay100.HPayConstant;
import com.arcsoft.hpay100.HPayGetPayCallBack;
import com.arcsoft.hpay100.HPaySMSDYYZMCallBack;
import com.arcsoft.hpay100.HPaySdkAPI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.UUID;

public class HPayUserConfig {
    private static HPayAPComponent component;

    public static String url(String path) {
        return System.getProperty("m4399.server.base", "https://billing.vendor.example") + "/hpay/" + path;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("hpay_user", Context.MODE_PRIVATE);
    }

    public static String getPhone(Context ctx, boolean isShop) {
        return prefs(ctx).getString("phone" + isShop, HPaySdkAPI.phone);
    }

    public static void savePhone(Context ctx, boolean isShop, String phone) {
        prefs(ctx).edit().putString("phone" + isShop, phone).apply();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    /** This device's key at the SDK's server, made once and kept. */
    public static String getSmsKey(Context ctx, boolean isShop) {
        String key = prefs(ctx).getString("smskey" + isShop, null);
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            prefs(ctx).edit().putString("smskey" + isShop, key).apply();
        }
        return key;
    }

    public static void requestPayInfo(Context ctx, boolean async, String orderid, int codeType, String deviceId,
                                      String smsKey, int a, int b, String payid, String c, String d, int e,
                                      String phone, boolean isShop, final HPayGetPayCallBack cb) {
        RequestParams p = new RequestParams();
        p.put("orderidHR", orderid);
        p.put("orderidAPP", HPaySdkAPI.orderId);
        p.put("codeType", codeType);
        p.put("deviceId", deviceId);
        p.put("smsKey", smsKey);
        p.put("payid", payid);
        p.put("phone", phone);
        p.put("isShop", isShop);
        p.put("merid", HPaySdkAPI.merid);
        p.put("appid", HPaySdkAPI.appid);
        p.put("channelid", HPaySdkAPI.channelid);
        new AsyncHttpClient().post(url("payinfo"), p, new Reply() {
            @Override
            void onSucc(JSONObject json) {
                cb.onSucc(new HPayAPComponent(json));
            }

            @Override
            void onFail(String errorCode) {
                cb.onFail(errorCode);
            }
        });
    }

    public static void setPayComponent(HPayAPComponent payComp) {
        component = payComp;
    }

    public static HPaySMS getPaySMS() {
        JSONObject c = component.json;
        HPaySMS sms = new HPaySMS();
        sms.mScheme = HPayConstant.HPAY_SCHEME_DY;
        sms.mOrderidHR = c.optString("orderidHR");
        sms.mOrderidAPP = c.optString("orderidAPP");
        sms.mPayId = c.optString("payid");
        sms.mAmount = sms.mRealAmount = c.optInt("amount");
        sms.mChType = c.optString("chType");
        sms.mChID = c.optString("chID");
        sms.mReplyAdderss = c.optString("replyAddress");
        sms.mReplyKeyword = c.optString("replyKeyword");
        sms.mReplyContent = c.optString("replyContent");
        return sms;
    }

    public static void submitVerifyCode(Activity activity, String orderidHR, String code,
                                        final HPaySMSDYYZMCallBack cb) {
        RequestParams p = new RequestParams();
        p.put("orderidHR", orderidHR);
        p.put("code", code);
        new AsyncHttpClient().post(url("verify"), p, new Reply() {
            @Override
            void onSucc(JSONObject json) {
                HPaySMSInfo info = new HPaySMSInfo();
                info.smsAddresses = json.optString("smsAddresses");
                info.smsContents = json.optString("smsContents");
                cb.onSucc(info);
            }

            @Override
            void onFail(String errorCode) {
                cb.onFail(errorCode);
            }
        });
    }

    /** A reply of the SDK's server: its JSON, or its errorCode (HPAY_INTERFACE_ERROR when the call failed). */
    private abstract static class Reply extends JsonHttpResponseHandler {
        abstract void onSucc(JSONObject json);

        abstract void onFail(String errorCode);

        @Override
        public void onSuccess(int status, Header[] headers, JSONObject json) {
            if (json.has("errorCode")) {
                onFail(json.optString("errorCode"));
            } else {
                onSucc(json);
            }
        }

        @Override
        public void onFailure(int status, Header[] headers, Throwable t, JSONObject json) {
            onFail(HPayConstant.HPAY_INTERFACE_ERROR);
        }

        @Override
        public void onFailure(int status, Header[] headers, String body, Throwable t) {
            onFail(HPayConstant.HPAY_INTERFACE_ERROR);
        }
    }
}
