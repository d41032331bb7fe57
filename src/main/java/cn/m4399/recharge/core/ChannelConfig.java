package cn.m4399.recharge.core;

import java.util.HashSet;
import java.util.Set;

/**
 * Channel choices shared by the recharge flow.
 */
public class ChannelConfig {
    /** The default channel (67) pays by SMS. */
    public static final int SMS_CHANNEL_ID = 67;

    /** Ids the pay config's "excluded" list takes out of use. */
    public static Set<Integer> excludedIds = new HashSet<>();

    /** The channel the account centre set (rec_target), 0 when none. */
    public static int preferredId;
}
