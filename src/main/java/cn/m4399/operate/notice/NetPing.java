/*
 * Measures the round-trip time to a host by running the system ping command once and parsing its
 * output. ping returns the time in whole milliseconds. It returns -1 when there is no active
 * network, the command cannot start, no output arrives within the polling window, or the output
 * has no time value.
 */
package cn.m4399.operate.notice;

import android.content.Context;

import cn.m4399.recharge.utils.common.ClipboardUtils;
import cn.m4399.recharge.utils.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetPing {
    /**
     * Ping
     */
    public static int ping(Context context, String host) {
        int ms = -1;
        try {
            if (!ClipboardUtils.isNetworkAvailable(context)) {
                Logger.debug("[Ping] sdk has not active network");
                return -1;
            }
            // Sends a single echo request (-c 1) and waits for the reply in parsePingTime.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 100 " + host, null, null);
            ms = parsePingTime(p);
            p.destroy();
        } catch (IOException e) {
            Logger.debug("[Ping]Fail: IOException:" + e.getMessage());
        }

        return ms;
    }

    /**
     * Parse the ping time
     */
    public static int parsePingTime(Process process) {
        int res = -1;
        StringBuffer sb = new StringBuffer();
        try {
            InputStream inputStream = process.getInputStream();
            long startTime = System.currentTimeMillis();
            boolean finished = false;

            // Busy-polls until output is available or 1000 ms have passed. Once output appears,
            // every line is read until the stream ends, and then the loop stops.
            while (!finished) {
                if ((System.currentTimeMillis() - startTime) > 1000) {
                    break;
                } else if (inputStream.available() > 0) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    if (sb.toString().contains("time=")) {
                        // Lines are joined without separators. The text between "time=" and the
                        // first " ms" is parsed and truncated; for example, "time=23.8 ms" gives
                        // 23.
                        res = (int) Double.parseDouble(sb.substring(sb.indexOf("time=") + "time=".length(), sb.indexOf(" ms")));
                    }
                    finished = true;
                }

            }

        } catch (IllegalThreadStateException e) {
            Logger.debug("[Ping]Fail: InterruptedException:" + e.getMessage());
        } catch (Exception e) {
            Logger.debug("[Ping]doWaitFor(): unexpected exception - " + e.getMessage());
        }
        return res;
    }
}
