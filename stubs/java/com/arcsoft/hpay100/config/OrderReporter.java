/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the order report to its server; the reply is ignored. */
package com.arcsoft.hpay100.config;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class OrderReporter {

    public static void report(Context ctx, String appOrderId, String hrOrderId, int scheme, String payId,
                              String chType, String chId, int amount, String stat, String code, int extra) {
        RequestParams p = new RequestParams();
        p.put("orderidAPP", appOrderId);
        p.put("orderidHR", hrOrderId);
        p.put("scheme", scheme);
        p.put("payid", payId);
        p.put("chType", chType);
        p.put("chID", chId);
        p.put("amount", amount);
        p.put("stat", stat);
        p.put("code", code);
        new AsyncHttpClient().post(HPayUserConfig.url("report"), p, new JsonHttpResponseHandler());
    }
}
