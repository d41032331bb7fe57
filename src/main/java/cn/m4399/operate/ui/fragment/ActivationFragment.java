/*
 * Lets the user enter an activation code, or fetch one through a separate activity, and submit it
 * to AccountController. onCreateView inflates the layout, creates the controller and binds the
 * listeners. Tapping the fetch area starts GetActivationCodeActivity with request code 1.
 * onActivityResult copies the returned code to the clipboard and into the input field. Submitting
 * locks the inputs until the activation callback unlocks them; on success the host activity is
 * closed. Destroying the fragment recreates the SDK's ball view.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.operate.control.accountcenter.IdentityVerifier;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Activation code fragment.
 *
 */
public class ActivationFragment extends Fragment {

    /**
     * Opens the code-fetching activity when tapped; it is disabled while a submission is pending.
     */
    private LinearLayout goCodeWapLayout;
    private EditText codeEdit;
    private SureButtonView sureButton;
    /**
     * Created again on every onCreateView with the host activity, so it exists only once a view
     * has been built.
     */
    private AccountController accountCenter;


    /**
     * Only request code 1 is handled, which is the code bindListeners starts the fetching activity
     * with. A null intent or an empty "qrCode" extra leaves the field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * requestCode = 1.
         *
         * When the activation code page returns a code, stash it to the clipboard.
         */

        if (requestCode == 1) {
            if (data != null) {
                String qrCode = data.getStringExtra("qrCode");
                if (!TextUtils.isEmpty(qrCode)) {
                    copyToClipboard(qrCode);
                    codeEdit.setText(qrCode);
                    // Puts the cursor after the last character; for example, an 8-character code
                    // gives selection index 8.
                    codeEdit.setSelection(qrCode.length());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_activation_code_fragment"),
                container, false);
        goCodeWapLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("activation_go_code_wap"));
        codeEdit = (EditText) rootView.findViewById(ResourceUtils.getId("activation_code_edit"));
        sureButton = (SureButtonView) rootView.findViewById(ResourceUtils.getId("activation_sure"));
        sureButton.showMessage(ResourceUtils.getString("m4399_ope_activation_sure"));

        accountCenter = new AccountController(getActivity());

        bindListeners();

        return rootView;
    }

    private void bindListeners() {
        goCodeWapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        GetActivationCodeActivity.class);
                // The request code here must stay equal to the one checked in onActivityResult, or
                // the returned code is ignored.
                startActivityForResult(intent, 1);
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivation();
            }
        });
    }

    private void submitActivation() {
        // Shows loading and locks both inputs before the request starts, so the code cannot change
        // or be refetched mid-request. The text is sent as typed, with no trimming or empty check
        // here.
        sureButton.showLoading();
        disableInputs();

        String activeCode = codeEdit.getText().toString();

        accountCenter.activate(activeCode,
                new AccountController.ActivationCallback() {
                    @Override
                    public void onResult(boolean ok, String message) {
                        // The callback can arrive after the fragment has left its activity;
                        // returning early avoids touching views and toasting with no context.
                        if (getActivity() == null) return;

                        sureButton.showButtonText();
                        enableInputs();

                        if (ok) {
                            ToastUtils.show(getActivity(), message);
                            getActivity().finish();
                            // Identity verification runs only when the user's VIP state equals 2,
                            // and it receives the same activity that finish() was just called on.
                            if (SdkEnvironment.getInstance().getUserInfo().getVipState() == 2) {
                                IdentityVerifier.verify(getActivity());
                            }
                        } else {
                            ToastUtils.show(getActivity(), message);
                        }
                    }
                });
    }

    private void disableInputs() {
        codeEdit.setEnabled(false);
        goCodeWapLayout.setEnabled(false);
    }

    private void enableInputs() {
        codeEdit.setEnabled(true);
        goCodeWapLayout.setEnabled(true);
    }

    /**
     * Copy to clipboard.
     */
    @SuppressLint("NewApi")
    private void copyToClipboard(String qrCode) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // ClipData needs API 11 (HONEYCOMB); older devices fall back to the legacy setText call,
        // which is why NewApi lint is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText(
                    "Copy the qrCode on clipboard", qrCode);
            clipboard.setPrimaryClip(clip);
        } else {
            clipboard.setText(qrCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recreates the ball view held by SdkEnvironment each time this fragment is destroyed.
        SdkEnvironment.getInstance().getBallView().create();
    }
}
