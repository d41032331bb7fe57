/*
 * Sends an APP_HEARTBEAT form post on each scheduled run, but only while the shared state is the
 * launch or active state. GameStateWatcher writes that static state whenever it posts a
 * transition, so heartbeats stop once the app resigns and resume when it becomes active.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.Logger;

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

public class HeartbeatTask implements Runnable {

    /**
     * Starts at the launch state so heartbeats go out from the first run, before any transition is
     * posted.
     */
    public static String currentState = "APP_DID_FINISH_LAUNCHING";

    public HeartbeatTask(Context context) {

    }

    @Override
    public void run() {
        if (currentState.equals("APP_DID_FINISH_LAUNCHING")
                || currentState.equals("APP_DID_BECOME_ACTIVE")) {
            sendHeartbeat();
        }
    }

    /**
     * Each call builds its own client and shuts its connection manager down in finally. Failures
     * are printed and swallowed so the periodic schedule is not cancelled.
     */
    private void sendHeartbeat() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiUrls.APP_STATE_URL);
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            parameters.add(new BasicNameValuePair(
                    "device", SdkEnvironment.getInstance().getDeviceJson()));
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

            HttpResponse resp = httpClient.execute(httpPost);
            if (resp.getStatusLine().getStatusCode() == 200) {
                String json = EntityUtils.toString(resp.getEntity());
                Logger.debug(json + " at: " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
