package cn.m4399.operate.ui.fragment.web;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a deep link that names an installed app's intent action, in a new task.
 */
public class WebFragment {
    private final Context context;
    private String url;

    public WebFragment(Context context) {
        this.context = context;
    }

    public WebFragment setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The url is used as the intent action, not as data; NEW_TASK lets a context that is not an
     * activity start it.
     */
    public void show() {
        context.startActivity(new Intent(url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
