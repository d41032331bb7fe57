package cn.m4399.recharge.control.payimpl.webpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.recharge.model.callback.PayPageListener;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The pay page on a transparent dialog: a weixin:// link opens WeChat, the pay-result URL goes to
 * the listener and closes the dialog, and closing it otherwise (back) means leaving the page.
 */
public class GlassPayWebDialog extends DialogFragment {
    private PayPageListener listener;

    public static GlassPayWebDialog newInstance(String url) {
        GlassPayWebDialog dialog = new GlassPayWebDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Must be set before the page can reach the result URL or be cancelled, since both paths call
     * the listener.
     */
    public void setListener(PayPageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, ResourceUtils.getStyle("m4399_rec_glass_dialog_style"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayout("m4399_rec_glass_pay_web"), container, false);
        WebView webView = (WebView) view.findViewById(ResourceUtils.getId("m4399_rec_glass_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if (url.startsWith(ApiUrls.PAY_RESULT)) {
                    // The listener gets the URL before dismiss(). Because dismiss() doesn't call
                    // onCancel, onLeaveWap is not also reported.
                    listener.onUrlCaptured(url);
                    dismiss();
                    return true;
                }
                // Any other URL loads in the WebView.
                return false;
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
