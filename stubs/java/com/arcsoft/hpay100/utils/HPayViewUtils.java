/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its confirm dialog (layout ids hpay_retain_title, _message, _cancel, _confirm). */
package com.arcsoft.hpay100.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class HPayViewUtils {

    public interface CancelCallback {
        void onClickCancel(Dialog dialog, View btn);
    }

    public interface ConfirmCallback {
        void onClickConfirm(Dialog dialog, View btn);
    }

    public static void showCustomConfirmDialog2(Activity activity, int layoutId, String title, String msg,
                                                final CancelCallback cancel, final ConfirmCallback confirm) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(HPayRes.getIdByName(activity, "id", "hpay_retain_title"))).setText(title);
        ((TextView) dialog.findViewById(HPayRes.getIdByName(activity, "id", "hpay_retain_message"))).setText(msg);
        dialog.findViewById(HPayRes.getIdByName(activity, "id", "hpay_retain_cancel")).setOnClickListener(
                v -> cancel.onClickCancel(dialog, v));
        dialog.findViewById(HPayRes.getIdByName(activity, "id", "hpay_retain_confirm")).setOnClickListener(
                v -> confirm.onClickConfirm(dialog, v));
        dialog.show();
    }
}
