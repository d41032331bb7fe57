package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;

/**
 * Starts the real-name check after an activation that needs it. The dialog goes on the game's
 * activity, since the activation screen is already closing; the ball follows a success.
 */
public class IdentityVerifier {

    /**
     * The dialog attaches to the current activity; the finishing activity is not used for it.
     */
    public static void verify(Activity finishing) {
        new NameAuthenticationDialog(SdkEnvironment.getInstance().getCurrentActivity(),
                new OperateCenter.NameAuthSuccessListener() {
                    @Override
                    public void onAuthSuccess(int idCardState) {
                        // Only a successful check creates the ball; idCardState is not read here.
                        SdkEnvironment.getInstance().getBallView().create();
                    }
                }).show();
    }
}
