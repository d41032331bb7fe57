package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What a CommonAlertDialog shows: its layout, texts and button listeners, set by AlertBuilder.
 */
public class DialogConfig {
    /**
     * Plain holder with no defaults: layoutId stays 0 and the texts stay null until set.
     */
    public Context context;
    public int layoutId;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
}
