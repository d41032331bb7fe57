package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * The game's own info (key, package, version, channel) plus the server config for it, filled by
 * ConfigLoader from the config reply's {@code game} object.
 */
public class LoginSession {
    private final String gameKey;
    /**
     * These defaults hold until init or applyConfig runs, and none of them is null.
     */
    private String packageName = "";
    private String version = "";
    private String bid = "";
    /**
     * Only setChannelId changes this.
     */
    private String channelId = "";

    /**
     * The ball shows unless the config says otherwise.
     */
    private boolean showBall = true;
    private boolean autoUpdateAdapted;
    private boolean suidEnabled;
    private boolean tempAccountEnabled;

    private String circleDeepLink = "", circleUrl = "";
    private String giftDeepLink = "", giftUrl = "";
    private String strategyDeepLink = "", strategyUrl = "";
    private String forumDeepLink = "", forumUrl = "";
    private String topicDeepLink = "", topicUrl = "";
    private String commentDeepLink = "", commentUrl = "";
    private String defaultServiceQq = "", defaultServiceUrl = "";

    private String title = "", tipHtml = "", copyTip = "", identity = "", name = "";
    private String underAgeTip = "", unPerfectTip = "";

    public LoginSession(String gameKey) {
        this.gameKey = gameKey;
    }

    /**
     * Reads the package name and version of the running app.
     */
    public void init() {
        Context context = SdkEnvironment.getInstance().getAppContext();
        packageName = context.getPackageName();
        // bid is the package name.
        bid = packageName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Uses versionCode, not versionName. It stays "" if the lookup fails, and the error is
            // logged.
            version = String.valueOf(info.versionCode);
        } catch (Exception e) {
            Logger.error("Read package info failed: " + e.getMessage());
        }
    }

    /**
     * Takes the values the server config gives for this game.
     */
    public void applyConfig(JSONObject game) {
        // Each missing key falls back to its default, so a config without the key resets the value
        // instead of keeping the last one.
        showBall = game.optBoolean("show_ball", true);
        autoUpdateAdapted = game.optBoolean("auto_update_adapted", false);
        suidEnabled = game.optBoolean("suid_enabled", false);
        tempAccountEnabled = game.optBoolean("temp_account_enabled", false);
        circleDeepLink = game.optString("circle_deeplink", "");
        circleUrl = game.optString("circle_url", "");
        giftDeepLink = game.optString("gift_deeplink", "");
        giftUrl = game.optString("gift_url", "");
        strategyDeepLink = game.optString("strategy_deeplink", "");
        strategyUrl = game.optString("strategy_url", "");
        forumDeepLink = game.optString("forum_deeplink", "");
        forumUrl = game.optString("forum_url", "");
        topicDeepLink = game.optString("topic_deeplink", "");
        topicUrl = game.optString("topic_url", "");
        commentDeepLink = game.optString("comment_deeplink", "");
        commentUrl = game.optString("comment_url", "");
        defaultServiceQq = game.optString("service_qq", "");
        defaultServiceUrl = game.optString("service_url", "");
        // The real-name texts change only when real_name is present. Without it, the previous
        // texts stay.
        JSONObject realName = game.optJSONObject("real_name");
        if (realName != null) {
            title = realName.optString("title", "");
            tipHtml = realName.optString("tip_html", "");
            copyTip = realName.optString("copy_tip", "");
            identity = realName.optString("identity", "");
            name = realName.optString("name", "");
            underAgeTip = realName.optString("under_age_tip", "");
            unPerfectTip = realName.optString("un_perfect_tip", "");
        }
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getBid() {
        return bid;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isShowBall() {
        return showBall;
    }

    public boolean isAutoUpdateAdapted() {
        return autoUpdateAdapted;
    }

    public boolean isSuidEnabled() {
        return suidEnabled;
    }

    public boolean isTempAccountEnabled() {
        return tempAccountEnabled;
    }

    public String getCircleDeepLink() {
        return circleDeepLink;
    }

    public String getCircleUrl() {
        return circleUrl;
    }

    public String getGiftDeepLink() {
        return giftDeepLink;
    }

    public String getGiftUrl() {
        return giftUrl;
    }

    public String getStrategyDeepLink() {
        return strategyDeepLink;
    }

    public String getStrategyUrl() {
        return strategyUrl;
    }

    public String getForumDeepLink() {
        return forumDeepLink;
    }

    public String getForumUrl() {
        return forumUrl;
    }

    /** The circle topic page; its texts hold one %d for the topic id. */
    public String getTopicDeepLink() {
        return topicDeepLink;
    }

    public String getTopicUrl() {
        return topicUrl;
    }

    public String getCommentDeepLink() {
        return commentDeepLink;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public String getDefaultServiceQq() {
        return defaultServiceQq;
    }

    public String getDefaultServiceUrl() {
        return defaultServiceUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getTipHtml() {
        return tipHtml;
    }

    public String getCopyTip() {
        return copyTip;
    }

    public String getIdentity() {
        return identity;
    }

    public String getName() {
        return name;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public String getUnPerfectTip() {
        return unPerfectTip;
    }

    @Override
    public String toString() {
        // Only the identifying fields are included; the links and texts are left out.
        return "LoginSession [gameKey=" + gameKey + ", packageName=" + packageName + ", version=" + version
                + ", channelId=" + channelId + ", showBall=" + showBall + "]";
    }
}
