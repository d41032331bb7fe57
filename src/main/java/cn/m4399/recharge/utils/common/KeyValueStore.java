package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key-value pairs, kept in the preferences named by group and name.
 */
public class KeyValueStore {
    private final SharedPreferences prefs;

    public KeyValueStore(Context context, String group, String name) {
        // The file name is group + "_" + name, so ("a", "b_c") and ("a_b", "c") share the file
        // "a_b_c".
        prefs = context.getSharedPreferences(group + "_" + name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String def) {
        return prefs.getString(key, def);
    }

    public String getProperty(String key) {
        return prefs.getString(key, null);
    }

    public void setProperty(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
