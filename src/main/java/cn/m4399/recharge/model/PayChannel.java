package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.NumberUtils;

import org.json.JSONObject;

/**
 * One entry of the pay config's pay_channels: status 1 is open; amounts between min and max, or
 * excess_max when excess amounts are allowed.
 */
public class PayChannel {
    private final int id;
    private final String name;
    private final int status;
    private final int min;
    private final int max;
    private final int excessMax;

    public PayChannel(int id, JSONObject entry) {
        this.id = id;
        name = entry.optString("name");
        status = entry.optInt("status");
        min = entry.optInt("min");
        max = entry.optInt("max");
        // Without excess_max, the excess limit equals max.
        excessMax = entry.optInt("excess_max", max);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isUnavailable() {
        return status != 1;
    }

    public boolean supports(String amount) {
        // Unparsable text gives -1, which fails whenever min is 0 or more. Bounds are inclusive:
        // with min 1 and max 500, "500" passes and "501" fails.
        int value = NumberUtils.parseInt(amount, -1);
        return value >= min && value <= max;
    }

    public boolean supportsExcess(String amount) {
        int value = NumberUtils.parseInt(amount, -1);
        // Same lower bound; with excess_max 1000, "501" passes here.
        return value >= min && value <= excessMax;
    }
}
