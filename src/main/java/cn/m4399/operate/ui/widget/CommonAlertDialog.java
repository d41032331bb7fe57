package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * An alert on the layout of its DialogConfig: title, message and two buttons; a button closes the
 * dialog, then calls its listener.
 */
public class CommonAlertDialog extends Dialog {
    protected DialogConfig dialogConfig;

    public CommonAlertDialog(Context context, DialogConfig config) {
        super(context, ResourceUtils.getStyle("m4399ActivityTheme"));
        dialogConfig = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config's layout must contain the title, message and both button ids, or findViewById
        // returns null.
        setContentView(dialogConfig.layoutId);
        ((TextView) findViewById(ResourceUtils.getId("m4399_ope_alert_title"))).setText(dialogConfig.title);
        ((TextView) findViewById(ResourceUtils.getId("m4399_ope_alert_message"))).setText(dialogConfig.message);
        bindButton("m4399_ope_alert_positive", dialogConfig.positiveText, dialogConfig.positiveListener, BUTTON_POSITIVE);
        bindButton("m4399_ope_alert_negative", dialogConfig.negativeText, dialogConfig.negativeListener, BUTTON_NEGATIVE);
    }

    /**
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE and is passed on, so one listener can serve both
     * buttons.
     */
    private void bindButton(String id, String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(ResourceUtils.getId(id));
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback, so the listener sees it already
                // dismissed.
                dismiss();
                listener.onClick(CommonAlertDialog.this, which);
            }
        });
    }
}
