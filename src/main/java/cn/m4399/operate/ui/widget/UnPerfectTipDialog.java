/*
 * Tip dialog with the m4399ActivityTheme style that shows the game info's HTML tip text, when
 * present, in place of the layout's default text. Touching outside does not close it. The write
 * button and the back key cancel it, while the close icon dismisses it, so only the first two
 * trigger a cancel listener.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class UnPerfectTipDialog extends Dialog{

    /**
     * Package-private, so only classes in this package can create it.
     */
    UnPerfectTipDialog(Activity activity) {
        super(activity, ResourceUtils.getStyle("m4399ActivityTheme"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(ResourceUtils.getLayout("m4399_ope_dialog_un_perfect_tip"));
        initView();
    }

    private void initView() {
        TextView contentTv = findViewById(ResourceUtils.getId("m4399_ope_id_tv_tip_content"));
        // An empty or null tip leaves the text from the layout.
        if (!TextUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getUnPerfectTip())) {
            contentTv.setText(Html.fromHtml(SdkEnvironment.getInstance().getGameInfo().getUnPerfectTip()));
        }
        findViewById(ResourceUtils.getId("m4399_ope_id_tv_write")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Back is consumed on both DOWN and UP so the default handling never runs; cancelling only
        // on UP makes one press cancel once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
