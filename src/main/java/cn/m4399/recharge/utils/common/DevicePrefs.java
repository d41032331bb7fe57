package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's device-wide settings.
 */
public class DevicePrefs {
    private final SharedPreferences prefs;

    public DevicePrefs(Context context, String name) {
        // Private to the app; the same name always opens the same file.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setProperty(String key, String value) {
        // A null value removes the key, as SharedPreferences treats null strings.
        prefs.edit().putString(key, value).apply();
    }

    public void setProperties(HashMap<String, String> properties) {
        // One editor and one apply, so all entries are written together.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void removeProperty(String key) {
        prefs.edit().remove(key).apply();
    }
}
