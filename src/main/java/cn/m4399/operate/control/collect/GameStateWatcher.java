/*
 * Runs periodically to decide whether the app is active or resigning. It posts each transition to
 * the app-state endpoint and copies it into HeartbeatTask's static state, so heartbeats pause
 * while the app is inactive. The static lastState does two jobs. It records the state machine's
 * position, and it also carries messages: the screen receiver writes SCREEN_OFF or SCREEN_UNLOCK
 * into it through setState, and the next run consumes that value and replaces it with a real
 * state.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.tracking.BackgroundReporter;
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

public class GameStateWatcher implements Runnable {

    /**
     * Static, so every watcher instance shares one state; it starts at the launch state so the
     * first run posts the launch event.
     */
    static String lastState = "APP_DID_FINISH_LAUNCHING";
    public static int checkIntervalSeconds = 5;
    private Context mContext;
    private ActivityManager activityManager;
    /**
     * Set while the screen is off, and computeState then reports resigning whatever the importance
     * is, until an unlock clears it.
     */
    private boolean screenOff;
    private int lastImportance;

    public GameStateWatcher(Context context) {
        this.mContext = context;
        activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setState(String state) {
        lastState = state;
    }

    /**
     * Foreground, perceptible and visible importance mean active. Every other value means
     * resigning, including the 0 that getImportance returns when the process is not found.
     */
    private final String computeState() {

        if (screenOff)
            return "APP_WILL_RESIGN_ACTIVE";

        int importance = getImportance();
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                return "APP_WILL_RESIGN_ACTIVE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return "APP_WILL_RESIGN_ACTIVE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                return "APP_WILL_RESIGN_ACTIVE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return "APP_DID_BECOME_ACTIVE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return "APP_DID_BECOME_ACTIVE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return "APP_DID_BECOME_ACTIVE";
            default:
                return "APP_WILL_RESIGN_ACTIVE";
        }
    }

    /**
     * Finds this app's entry by comparing each process name with the package name, so only a
     * process named exactly after the package matches. It returns 0 when the list is null or
     * nothing matches.
     */
    private int getImportance() {
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return 0;

        final String packageName = this.mContext.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName))
                return appProcess.importance;
        }
        return 0;
    }

    @Override
    public void run() {

        int importance = getImportance();
        // The report is sent once, when the process enters the background, not on every poll.
        if (lastImportance != importance && importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
            Log.d("gamestate changed,", "" + importance);

            new BackgroundReporter().report();

        }

        lastImportance = importance;


        // Example: after the receiver sets SCREEN_UNLOCK, the next run clears screenOff. If the
        // app is in the foreground it posts APP_DID_BECOME_ACTIVE; otherwise it sets
        // APP_WILL_RESIGN_ACTIVE without posting, so the last branch posts once the app reaches
        // the foreground.
        if (lastState.equals("APP_DID_FINISH_LAUNCHING")) {
            onLaunched();
        } else if (lastState.equals("SCREEN_OFF")) {
            screenOff = true;
            onScreenOff();
        } else if (lastState.equals("SCREEN_UNLOCK")) {
            screenOff = false;
            if (computeState().equals("APP_DID_BECOME_ACTIVE")) {
                onUnlocked();
            } else {
                lastState = "APP_WILL_RESIGN_ACTIVE";
            }
        } else {
            // Ordinary polling posts only when the computed state differs from the last one, so an
            // app that stays in the foreground sends no requests.
            String newState = computeState();
            if (!lastState.equals(newState)) {
                postState(newState);
                lastState = newState;
            }
        }
    }

    private void onLaunched() {
        postState("APP_DID_FINISH_LAUNCHING");
        // After the launch event, the state jumps straight to active, so the first ordinary poll
        // in the foreground posts nothing.
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    private void onScreenOff() {
        postState("APP_WILL_RESIGN_ACTIVE");
        lastState = "APP_WILL_RESIGN_ACTIVE";
    }

    private void onUnlocked() {
        postState("APP_DID_BECOME_ACTIVE");
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    private void setHeartbeatState(String newState) {
        HeartbeatTask.currentState = newState;
    }

    /**
     * The heartbeat state is updated before the network call, so heartbeats follow the new state
     * even if the post fails. Any exception is printed and swallowed, which keeps the scheduled
     * task alive, since an exception escaping a scheduleAtFixedRate task cancels its later runs.
     */
    private void postState(String newState) {

        setHeartbeatState(newState);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiUrls.APP_STATE_URL);
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("action", newState));
            parameters.add(new BasicNameValuePair(
                    "device", SdkEnvironment.getInstance().getDeviceJson()));
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
            HttpResponse resp = httpClient.execute(httpPost);
            if (resp.getStatusLine().getStatusCode() == 200) {
                String msg = EntityUtils.toString(resp.getEntity());
                Logger.debug(lastState + "====>" + newState + ": " + msg + " at " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
