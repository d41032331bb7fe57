package cn.m4399.operate.tracking;

import cn.m4399.operate.core.StatsReporter;

import org.json.JSONObject;

/**
 * Reports that the game went to the background.
 */
public class BackgroundReporter {

    public void report() {
        // The body is empty; the event name alone carries the report.
        StatsReporter.report("operate.app.background", new JSONObject());
    }
}
