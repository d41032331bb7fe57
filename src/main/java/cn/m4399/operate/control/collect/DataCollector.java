/*
 * Polls the app's foreground state and sends heartbeats on two single-thread schedulers, and feeds
 * screen-off and unlock broadcasts into the state watcher. startSchedules creates both executors
 * and registers the receiver, and destroy undoes all three. The broadcast receiver and the
 * watcher's scheduled run share the watcher's state string: the receiver writes it on the main
 * thread and the polling thread reads it.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DataCollector {

    ScheduledExecutorService gameStateExecutor;
    ScheduledExecutorService heartbeatExecutor;
    protected Context appContext;
    GameStateWatcher gameStateWatcher;
    HeartbeatTask heartbeatTask;
    private GameStateBroadcastReceiver stateReceiver;

    public DataCollector(Context context) {
        appContext = context;
        gameStateWatcher = new GameStateWatcher(appContext);
        heartbeatTask = new HeartbeatTask(appContext);
    }

    public void startSchedules(JSONObject config) {
        // Intervals are in seconds; a config missing either key gets 20 s for heartbeats and 5 s
        // for state polling.
        int hbInterval = config.optInt("heartbeat_time_interval", 20);
        int scInterval = config.optInt("gamewatcher_time_interval", 5);
        Logger.debug("hbInterval : " + hbInterval + ", scInterval: " + scInterval);
        gameStateExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor = Executors.newScheduledThreadPool(1);
        // Both tasks start with zero delay, so the first heartbeat and the first state check
        // happen as soon as scheduling starts; a zero or negative interval would make
        // scheduleAtFixedRate throw.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 0, hbInterval, TimeUnit.SECONDS);
        gameStateExecutor.scheduleAtFixedRate(gameStateWatcher, 0, scInterval, TimeUnit.SECONDS);
        registerScreenReceiver();
    }

    public void destroy() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged so the finally block still shuts the executors down.
            if (stateReceiver != null)
                appContext.getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.debug("This broadcaster already unregisted.");
        } finally {
            stateReceiver = null;

            if (heartbeatExecutor != null) {
                heartbeatExecutor.shutdown();
            }
            if (gameStateExecutor != null) {
                gameStateExecutor.shutdown();
            }
        }
    }


    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        stateReceiver = new GameStateBroadcastReceiver();
        if (stateReceiver != null)
            appContext.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    public class GameStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                gameStateWatcher.setState("SCREEN_OFF");
                Logger.debug("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                gameStateWatcher.setState("SCREEN_UNLOCK");
                Logger.debug("Unlock keyguard...");
            }
        }
    }
}
