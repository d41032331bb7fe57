package cn.m4399.recharge.control.payimpl.webpay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.model.callback.PayPageListener;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Shows a pay page. Reaching the pay result URL hands it to the listener and closes; closing or
 * Back means the player left the page.
 */
public class NormalPayWebDialog extends DialogFragment {
    private PayPageListener listener;

    public static NormalPayWebDialog newInstance(boolean fullScreen, String url, int payType) {
        NormalPayWebDialog dialog = new NormalPayWebDialog();
        Bundle args = new Bundle();
        args.putBoolean("full_screen", fullScreen);
        args.putString("url", url);
        args.putInt("pay_type", payType);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(PayPageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the dialog's default theme for STYLE_NO_TITLE.
        setStyle(STYLE_NO_TITLE, getArguments().getBoolean("full_screen")
                ? android.R.style.Theme_NoTitleBar_Fullscreen : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayout("m4399_rec_pay_web_dialog"), container, false);
        TextView title = (TextView) view.findViewById(ResourceUtils.getId("m4399_rec_pay_web_title"));
        // pay_type must name a channel that ConfigHolder has parsed, since getChannel gives null
        // otherwise.
        title.setText(ConfigHolder.getChannel(getArguments().getInt("pay_type")).getName());
        view.findViewById(ResourceUtils.getId("m4399_rec_pay_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() rather than dismiss(), so the close button goes through onCancel
                // and tells the listener the player left.
                getDialog().cancel();
            }
        });
        WebView webView = (WebView) view.findViewById(ResourceUtils.getId("m4399_rec_pay_web_view"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the pay result URL is taken; every other URL loads in place.
                if (!url.startsWith(ApiUrls.PAY_RESULT)) {
                    return false;
                }
                // Here dismiss comes before the listener. Neither path reaches onCancel, so
                // onLeaveWap is not reported.
                dismiss();
                listener.onUrlCaptured(url);
                return true;
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onLeaveWap();
    }
}
