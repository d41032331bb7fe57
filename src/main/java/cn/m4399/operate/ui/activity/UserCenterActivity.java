package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.control.accountcenter.AccountCenterUtils;
import cn.m4399.operate.control.accountcenter.QqServiceHelper;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.fragment.ActivationFragment;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.widget.UserCenterItemView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The user centre. FRG_TYPE 1 shows the coupons, 2 the web page MSG_URL, 3 the activation screen;
 * without it the home rows: coupons, messages, service QQ and, for VIP users who haven't closed it,
 * the VIP service.
 */
public class UserCenterActivity extends FragmentActivity implements View.OnClickListener {
    private final QqServiceHelper qqServiceHelper = new QqServiceHelper();
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_user_center"));
        findViewById(ResourceUtils.getId("navigation_left")).setOnClickListener(this);
        findViewById(ResourceUtils.getId("back_to_game")).setOnClickListener(this);

        // The type is 0 when the extra is absent, which shows the home rows.
        type = getIntent().getIntExtra("FRG_TYPE", 0);
        if (type == 1) {
            AccountCenterUtils.replaceFragment(this, new CouponListFragment());
        } else if (type == 2) {
            WebView webView = (WebView) findViewById(ResourceUtils.getId("m4399_ope_usercenter_web"));
            // The client keeps message links inside this view.
            webView.setWebViewClient(new WebViewClient());
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(getIntent().getStringExtra("MSG_URL"));
        } else if (type == 3) {
            AccountCenterUtils.replaceFragment(this, new ActivationFragment());
        } else {
            findViewById(ResourceUtils.getId("m4399_ope_usercenter_home")).setVisibility(View.VISIBLE);
            // Each row's view id and title string share one name.
            row("m4399_ope_usercenter_coupon", "m4399_ope_usercenter_coupon");
            row("m4399_ope_usercenter_message", "m4399_ope_usercenter_message");
            row("m4399_ope_usercenter_service", "m4399_ope_usercenter_service");
            UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
            // The VIP block shows only for a non-zero VIP state with the close alert still at 0.
            if (userInfo.getVipState() != 0 && userInfo.getCloseAlert() == 0) {
                row("m4399_ope_usercenter_vip_qq", "m4399_ope_usercenter_vip_qq").setRightText(userInfo.getVipQqName());
                findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip")).setVisibility(View.VISIBLE);
                findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip_close")).setOnClickListener(this);
            }
        }
    }

    /**
     * Every row reports to onClick, and any id not matched there opens QQ.
     */
    private UserCenterItemView row(String id, String title) {
        UserCenterItemView row = (UserCenterItemView) findViewById(ResourceUtils.getId(id));
        row.setTitle(ResourceUtils.getString(title));
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are looked up by name on each click. Each branch matches one id, and all the rest
        // fall to the final else.
        if (id == ResourceUtils.getId("navigation_left")) {
            onBackPressed();
        } else if (id == ResourceUtils.getId("back_to_game")) {
            finish();
        } else if (id == ResourceUtils.getId("m4399_ope_usercenter_coupon")) {
            AccountCenterUtils.replaceFragment(this, new CouponListFragment());
        } else if (id == ResourceUtils.getId("m4399_ope_usercenter_message")) {
            AccountCenterUtils.requestLink(this, ApiUrls.MESSAGE_CENTER_ACTION, ApiUrls.MESSAGE_CENTER_PAGE,
                    new AccountCenterUtils.LinkCallback() {
                        @Override
                        public void onLinkReady(String url, String backupUrl) {
                            // The message page opens in a new instance of this screen with type 2,
                            // so back closes only that page.
                            startActivity(new Intent(UserCenterActivity.this, UserCenterActivity.class)
                                    .putExtra("FRG_TYPE", 2).putExtra("MSG_URL", url));
                        }
                    });
        } else if (id == ResourceUtils.getId("m4399_ope_usercenter_vip_close")) {
            qqServiceHelper.requestCloseAlert(new QqServiceHelper.ResultCallback() {
                @Override
                public void onResult(boolean isSuccess, String msgIfFailure) {
                    // Success hides the VIP block for this screen; failure shows the returned
                    // message.
                    if (isSuccess) {
                        findViewById(ResourceUtils.getId("m4399_ope_usercenter_vip")).setVisibility(View.GONE);
                    } else {
                        ToastUtils.show(UserCenterActivity.this, msgIfFailure);
                    }
                }
            });
        } else {
            // Any other id, which includes the service and VIP QQ rows, opens QQ.
            qqServiceHelper.openQq(this);
        }
    }

    /**
     * A screen opened for one page closes at once; the home pops a page opened over it first.
     */
    @Override
    public void onBackPressed() {
        if (type != 0) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
