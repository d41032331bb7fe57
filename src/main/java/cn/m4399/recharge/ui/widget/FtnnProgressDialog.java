package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Progress dialog: a spinner, a message and a cancel control shown only with a listener.
 */
public class FtnnProgressDialog extends Dialog {
    private final TextView messageView;
    private final View cancelView;

    public FtnnProgressDialog(Context context) {
        super(context, ResourceUtils.getStyle("m4399_rec_progress_dialog_style"));
        setContentView(ResourceUtils.getLayout("m4399_rec_progress_dialog"));
        // Back presses and outside touches don't close it.
        setCancelable(false);
        messageView = (TextView) findViewById(ResourceUtils.getId("m4399_rec_progress_message"));
        cancelView = findViewById(ResourceUtils.getId("m4399_rec_progress_cancel"));
    }

    public FtnnProgressDialog(Context context, String msg) {
        this(context);
        messageView.setText(msg);
    }

    /**
     * Shown at once; the caller must dismiss the returned dialog.
     */
    public static FtnnProgressDialog createAndShow(Context context, String msg) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, msg);
        dialog.show();
        return dialog;
    }

    /**
     * Reuses this dialog: replaces the message and shows it again.
     */
    public void showProgress(String msg) {
        messageView.setText(msg);
        show();
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
        // The cancel control becomes visible only once a listener is set, and then stays visible.
        cancelView.setVisibility(View.VISIBLE);
    }
}
