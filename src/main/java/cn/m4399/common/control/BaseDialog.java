package cn.m4399.common.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

/**
 * A plain notice dialog: title, message, one button, and an optional window size.
 */
public class BaseDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;
        private Pair<Integer, Integer> size;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * @param size width and height; -1 and -2 are MATCH_PARENT and WRAP_CONTENT
         */
        public Builder setSize(Pair<Integer, Integer> size) {
            // null keeps the dialog's default size.
            this.size = size;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Dialog create() {
            final AlertDialog dialog = builder.create();
            // Without a size no show listener is attached, so setSize after create() then has no
            // effect.
            if (size != null) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        // Reads the size field when the dialog shows. A size set after create()
                        // applies only if one was already set at create().
                        dialog.getWindow().setLayout(size.first, size.second);
                    }
                });
            }
            return dialog;
        }
    }
}
