package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A web page with a title bar and a close control; extras custom.web.url and custom.web.title.
 */
public class CustomWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout("m4399_ope_custom_web"));
        ((TextView) findViewById(ResourceUtils.getId("m4399_ope_web_title"))).setText(getIntent().getStringExtra("custom.web.title"));
        findViewById(ResourceUtils.getId("m4399_ope_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(ResourceUtils.getId("m4399_ope_web_view"));
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, links would open outside the app. This keeps them in the view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("custom.web.url"));
    }
}
