package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Fills a DialogConfig and shows the dialog a subclass creates from it.
 */
public abstract class AlertBuilder {
    /**
     * Setters only record into mConfig and return this for chaining; the dialog reads the values
     * when it is created.
     */
    protected DialogConfig mConfig;

    public AlertBuilder(Context context) {
        mConfig = new DialogConfig();
        mConfig.context = context;
    }

    /**
     * Subclasses build the dialog from mConfig, including its layoutId, which no setter here
     * fills.
     */
    protected abstract CommonAlertDialog createDialog();

    public AlertBuilder setTitle(String title) {
        mConfig.title = title;
        return this;
    }

    public AlertBuilder setMessage(String message) {
        mConfig.message = message;
        return this;
    }

    public AlertBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mConfig.positiveText = text;
        mConfig.positiveListener = listener;
        return this;
    }

    public AlertBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mConfig.negativeText = text;
        mConfig.negativeListener = listener;
        return this;
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later.
     */
    public CommonAlertDialog show() {
        CommonAlertDialog dialog = createDialog();
        dialog.show();
        return dialog;
    }
}
