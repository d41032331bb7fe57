package com.jallatro.utils;

import android.app.Activity;
import android.util.Log;

import cn.m4399.operate.core.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The game's order check before pay: asks the game's server, blocking, whether it accepts the
 * order. Call it off the main thread.
 */
public class CheckPayOrderId {
    private static CheckPayOrderId instance;

    /**
     * Synchronized so that two threads calling at once can't each create their own instance.
     */
    public static synchronized CheckPayOrderId getInstance() {
        if (instance == null) {
            instance = new CheckPayOrderId();
        }
        return instance;
    }

    /**
     * Blocks until the server answers. Answers true only when the reply is JSON with code 200. A
     * network error, a non-JSON body or a missing code (optInt gives 0) all answer false, so any
     * failure counts as a refused order.
     */
    public boolean getCheckResult(Activity activity, String roleid, String itemId, String serverid,
                                  String authCode, String orderid) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("roleid", roleid));
            parameters.add(new BasicNameValuePair("itemId", itemId));
            parameters.add(new BasicNameValuePair("serverid", serverid));
            parameters.add(new BasicNameValuePair("authCode", authCode));
            parameters.add(new BasicNameValuePair("orderid", orderid));
            HttpPost httpPost = new HttpPost(ApiUrls.GAME_ORDER_CHECK);
            // The fields are sent form-encoded as UTF-8, so non-ASCII ids arrive intact.
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
            HttpResponse resp = httpClient.execute(httpPost);
            JSONObject json = new JSONObject(EntityUtils.toString(resp.getEntity()));
            Log.v("mj", "checkPayOrder " + orderid + ": " + json);
            return json.optInt("code") == 200;
        } catch (Exception e) {
            Log.e("mj", "checkPayOrder " + orderid + " failed: " + e);
            return false;
        } finally {
            // A new client is made for each call, and its connections are shut down whichever way
            // the call ends.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
