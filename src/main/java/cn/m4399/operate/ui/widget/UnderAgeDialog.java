/*
 * Dialog showing the game info's under-age tip, holding the name and ID number from an earlier
 * real-name step. The id_bind_cancel button re-submits those values through NameAuthenticator
 * behind a progress dialog. On success it passes the user's ID-card state to the listener, on
 * failure it shows the error, and either way it dismisses. The id_bind_submit button and the back
 * key dismiss this dialog and, when an activity and listener exist, open a
 * NameAuthenticationDialog with the same values.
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

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.NameAuthenticator;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class UnderAgeDialog extends Dialog{
    private Activity mActivity;
    private NameAuthenticator authenticator;
    private OperateCenter.NameAuthSuccessListener authSuccessListener;
    private String mName;
    private String idCard;

    /**
     * All five values are kept for the click handlers: the authenticator path needs name, ID and
     * listener, and the reopen path needs the activity.
     */
    UnderAgeDialog(Activity activity, NameAuthenticator authenticator, OperateCenter.NameAuthSuccessListener authSuccessListener, String mName, String idCard) {
        super(activity, ResourceUtils.getStyle("m4399ActivityTheme"));
        this.mActivity = activity;
        this.authenticator = authenticator;
        this.authSuccessListener = authSuccessListener;
        this.mName = mName;
        this.idCard = idCard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(ResourceUtils.getLayout("m4399_ope_dialog_under_age"));
        initView();
    }

    private void initView() {
        TextView contentTv = findViewById(ResourceUtils.getId("m4399_ope_id_tv_tip_content"));
        if (!TextUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getUnderAgeTip())) {
            contentTv.setText(Html.fromHtml(SdkEnvironment.getInstance().getGameInfo().getUnderAgeTip()));
        }
        findViewById(ResourceUtils.getId("id_bind_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an authenticator, or with an empty name or ID number, the click does
                // nothing and the dialog stays open.
                if (authenticator == null || (TextUtils.isEmpty(mName) || TextUtils.isEmpty(idCard))){
                    return;
                }
                // A new progress dialog per click; the callback dismisses it before handling the
                // result.
                final FtnnProgressDialog progressDialog = new FtnnProgressDialog(mActivity);
                progressDialog.showProgress(ResourceUtils.getString("m4399_rec_on_processing"));
                authenticator.authenticate(mName, idCard, new NameAuthenticator.AuthCallback() {
                    @Override
                    public void onResult(boolean success, String errMsg) {
                        progressDialog.dismiss();
                        if (success) {
                            // The listener receives the ID-card state read from SdkEnvironment's
                            // user info at callback time, not a value from the callback.
                            authSuccessListener.onAuthSuccess(SdkEnvironment.getInstance()
                                    .getUserInfo().getIdCardState());
                        } else {
                            ToastUtils.show(SdkEnvironment.getInstance(). getAppContext(), errMsg);
                        }
                        // Runs after both outcomes, so a failed attempt also closes this dialog
                        // after the toast.
                        dismiss();
                    }
                });
            }
        });
        findViewById(ResourceUtils.getId("id_bind_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed even when no follow-up dialog can be created.
                if (mActivity !=null && authSuccessListener !=null){
                    NameAuthenticationDialog dialog = new NameAuthenticationDialog(mActivity, authSuccessListener, mName, idCard);
                    dialog.show();
                }
                dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Returning true consumes the back key, so Dialog's own back handling does not also run on
        // top of dismiss and the reopen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            if (mActivity !=null && authSuccessListener !=null){
                NameAuthenticationDialog dialog = new NameAuthenticationDialog(mActivity, authSuccessListener, mName, idCard);
                dialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
