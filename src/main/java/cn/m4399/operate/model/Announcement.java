package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * The game's announcement shown after sign-in (LOGIN_INFO's result).
 */
public class Announcement {
    private final String url;
    private final String title;
    private final String content;

    public Announcement(JSONObject result) {
        // Missing keys give "", never null.
        url = result.optString("url");
        title = result.optString("title");
        content = result.optString("content");
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
