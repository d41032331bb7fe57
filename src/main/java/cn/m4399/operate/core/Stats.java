package cn.m4399.operate.core;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Records the SDK's UI events by number.
 */
public class Stats {

    public static void record(int event) {
        // Sent as {"event": n} under the name operate.event.
        StatsReporter.report("operate.event", new JSONObject(Collections.singletonMap("event", event)));
    }
}
