/*
 * Holds one coupon parsed from server JSON, together with display state for a list: selection,
 * receiving, availability and a countdown. parse fills the fields, using defaults for missing
 * keys. It marks the coupon available only when its delay is zero and starts the countdown at that
 * delay. setRemainSeconds updates the count and builds the formatted condition text. The expiry is
 * stored in seconds and converted to milliseconds wherever it is compared or formatted.
 */
package cn.m4399.recharge.model;

import java.util.Calendar;

import cn.m4399.recharge.utils.common.DateUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public final class Coupon {

    private String gameKey;
    private String gameName;
    private String serial;
    private String couponId;

    private int mAmount = 0;
    private long took;
    /**
     * Seconds since the epoch, multiplied by 1000 wherever it is used.
     */
    private long expired;
    private int limit;
    private boolean locked;
    private int delay;

    private boolean available;
    /**
     * Null until setRemainSeconds is first called, because parse does not set it.
     */
    private String condition;
    private int remainSeconds;

    protected boolean selected;
    private boolean justReceived;
    private boolean received;

    public static Coupon parse(JSONObject couponJson) {
        Coupon coupon = new Coupon();

        // With null JSON the string fields stay null and delay stays 0, so the coupon still comes
        // out available.
        if (couponJson != null) {
            coupon.gameKey = couponJson.optString("game_key", "");
            coupon.gameName = couponJson.optString("game_name", "");
            coupon.serial = couponJson.optString("coupon_cid", "");
            coupon.mAmount = couponJson.optInt("coupon_amount", 0);
            coupon.took = couponJson.optLong("coupon_took", 0);
            coupon.expired = couponJson.optLong("coupon_expired", 0);
            // A missing limit becomes -1, not 0.
            coupon.limit = couponJson.optInt("coupon_limit", -1);
            coupon.locked = couponJson.optBoolean("coupon_locked", false);
            coupon.delay = couponJson.optInt("coupon_delay", 0);
        }

        coupon.available = (coupon.delay != 0) ? false : true;
        coupon.remainSeconds = coupon.delay;

        return coupon;
    }

    /**
     * For null JSON this returns a bare Coupon without running parse, so available stays false,
     * unlike the result of parse(null).
     */
    public static Coupon parseWithId(JSONObject couponJson) {
        Coupon coupon = new Coupon();

        if (couponJson != null) {
            coupon = Coupon.parse(couponJson);
            coupon.couponId = couponJson.optString("coupon_id", "");
        }

        return coupon;
    }

    public int getDelay() {
        return delay;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getCondition() {
        return condition;
    }

    public int getRemainSeconds() {
        return remainSeconds;
    }

    public void setRemainSeconds(int remainSeconds) {
        this.remainSeconds = remainSeconds;
        // Splits the count into minutes and seconds and pads each to two digits. Minutes are not
        // capped, so 3725 gives 62 and 05.
        int minutes = remainSeconds / 60;
        int seconds = remainSeconds - minutes * 60;

        String m;
        if (minutes < 10) {
            m = "0" + minutes;
        } else {
            m = minutes + "";
        }

        String s;
        if (seconds < 10) {
            s = "0" + seconds;
        } else {
            s = seconds + "";
        }

        // The resource text is a format that takes minutes first, then seconds.
        this.condition = String.format(ResourceUtils.getString("m4399_ope_get_condition"), m, s);
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameName() {
        return gameName;
    }

    public String getSerial() {
        return serial;
    }

    public String getCouponId() {
        return couponId;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getExpireDate() {
        // Formats the expiry with the resource pattern. When the text starts with the current year
        // plus the split text, every occurrence of that year text is removed, so only the rest is
        // shown.
        String format = DateUtils.format(expired * 1000, ResourceUtils.getString("m4399_ope_coupon_date_format"));
        String thisYear = Calendar.getInstance().get(Calendar.YEAR) + ResourceUtils.getString("m4399_ope_coupon_date_year_split");
        if (format.startsWith(thisYear)) {
            return format.replace(thisYear, "");
        }

        return format;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // A missing expiry (0) makes the coupon count as expired at any time.
        return now >= this.expired * 1000;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isJustReceived() {
        return justReceived;
    }

    public void setJustReceived(boolean justReceived) {
        this.justReceived = justReceived;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    @Override
    public String toString() {
        return "(mGamekey='" + gameKey + '\'' +
                ", mGameName='" + gameName + '\'' +
                ", mSerial='" + serial + '\'' +
                ", mAmount=" + mAmount +
                ", mTook='" + took + '\'' +
                ", mExpired='" + expired + '\'' +
                ", mLimit=" + limit +
                ", mLocked=" + locked +
                ", mAvailable=" + selected +
                ')';
    }

}
