/* Stand-in for the device-id SDK: keeps its settings and gives a stable device id made and kept on the device. */
package com.ishumei.g;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {
    private static b config;
    private static String deviceId;

    /** The SDK's settings: organization and channel. */
    public static class b {
        String organization;
        String channel;

        public void cX(String organization) {
            this.organization = organization;
        }

        public void M(String channel) {
            this.channel = channel;
        }
    }

    public static void a(Context context, b settings) {
        config = settings;
        SharedPreferences prefs = context.getSharedPreferences("ishumei", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", deviceId).apply();
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
