package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Each channel's pay configuration by id: restriction, notice, hint, service contact and phone.
 */
public class ChannelStore {
    /**
     * Static, so every ChannelStore shares one map and each parse replaces it whole.
     */
    static final SparseArray<PayConfig> configs = new SparseArray<>();

    /**
     * @return false when the block has no usable entry
     */
    public boolean parse(JSONObject payChannels) {
        configs.clear();
        Iterator<String> keys = payChannels.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = payChannels.optJSONObject(key);
            int id = NumberUtils.parseInt(key, -1);
            // Keys that NumberUtils can't read fall back to -1 and, like negative ids, are
            // skipped. Non-object values are skipped too.
            if (entry != null && id >= 0) {
                configs.put(id, new PayConfig(entry));
            }
        }
        return configs.size() > 0;
    }

    public static class PayConfig {
        public final Channel channel = new Channel();
        public final Service service = new Service();
        private final boolean restricted;

        PayConfig(JSONObject entry) {
            // Missing fields read as false or "".
            restricted = entry.optBoolean("restricted");
            channel.notice = entry.optString("notice");
            channel.hint = entry.optString("hint");
            service.contact = entry.optString("contact");
            service.phone = entry.optString("phone");
        }

        public boolean isRestricted() {
            return restricted;
        }
    }

    public static class Channel {
        public String notice;
        public String hint;
    }

    public static class Service {
        public String contact;
        public String phone;
    }
}
