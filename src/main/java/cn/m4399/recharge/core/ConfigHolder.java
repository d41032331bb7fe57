package cn.m4399.recharge.core;

import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pay channels of the pay config, one PayChannel per id (keyed by the id as a string).
 */
public class ConfigHolder {
    /**
     * Insertion-ordered, so the available list keeps the config's key order. Static and shared by
     * all instances.
     */
    private static final Map<String, PayChannel> channels = new LinkedHashMap<>();

    public boolean parse(JSONObject payChannels) {
        channels.clear();
        Iterator<String> keys = payChannels.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = payChannels.optJSONObject(key);
            if (entry != null) {
                // Unlike ChannelStore, unreadable keys are kept here, with id -1.
                channels.put(key, new PayChannel(NumberUtils.parseInt(key, -1), entry));
            }
        }
        return !channels.isEmpty();
    }

    public static PayChannel getChannel(int id) {
        // Lookup is by the decimal string, so a key "07" is never found as 7.
        return channels.get(String.valueOf(id));
    }

    /**
     * The open channels that aren't excluded, in the config's order.
     */
    public static List<PayChannel> getAvailableChannels() {
        List<PayChannel> list = new ArrayList<>();
        for (PayChannel channel : channels.values()) {
            if (!channel.isUnavailable() && !ChannelConfig.excludedIds.contains(channel.getId())) {
                list.add(channel);
            }
        }
        return list;
    }

    public static ChannelStore.PayConfig forChannel(int id) {
        // Null when ChannelStore has no config for the id.
        return ChannelStore.configs.get(id);
    }
}
