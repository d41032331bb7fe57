package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;

/**
 * The page that issues an activation code. When it goes to a URL carrying qrCode=<code>, the code
 * goes back to the caller as the extra "qrCode".
 */
public class GetActivationCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigations after the first load pass through here; the starting URL itself
                // is not checked.
                String code = Uri.parse(url).getQueryParameter("qrCode");
                if (TextUtils.isEmpty(code)) {
                    // There is no qrCode, so the view loads the URL as usual.
                    return false;
                }
                // Leaving by back sets no result, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putExtra("qrCode", code));
                finish();
                return true;
            }
        });
        // state is encoded so its characters can't break the query.
        webView.loadUrl(ApiUrls.ACTIVATION_CODE_PAGE + "?state="
                + Uri.encode(SdkEnvironment.getInstance().getUserInfo().getState()));
    }
}
