package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.List;

import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.control.flow.impl.WebPayControl;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayPageListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public class WechatPayImpl extends BaseWebPayImpl {

    /**
     * Hides the base field of the same name. showPayDialog here passes this one, so the base
     * listener and loadUrl play no part in this dialog.
     */
    protected PayPageListener listener = new PayPageListener() {

        @Override
        public void onUrlCaptured(String url) {
            queryResult();
        }

        @Override
        public void onResult(int code, String msg) {
            // Direct results carry the hint built from the channel as their tips.
            PayResult result = new PayResult(payType, code, msg, orderId, buildSmsHint());
            deliverResult(result);
        }

        @Override
        public void onLeaveWap() {
            queryResult();
        }
    };

    private final String wechatPackage = "com.tencent.mm";

    public WechatPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        payFlow = new WebPayControl();
    }

    /**
     * A restricted channel shows its notice and stops; otherwise the payment stops when isPayable
     * returns false.
     */
    private boolean shouldStop() {
        if (payConfig.isRestricted()) {
            showNotice(payConfig.channel.notice);
            return true;
        }
        return !isPayable();
    }

    @Override
    public boolean startPay() {
        // Takes the place of the parent's startPay check. Every path returns true, whether or not
        // an order is requested.
        if (shouldStop()) {
            return true;
        }

        // The availability check shows its own toast when it fails.
        if (!isWechatAvailable()) {
            return true;
        }

        final RequestParams params = buildParams(String.valueOf(payType), payInfo);
        new ProgressRequest<JSONObject>(activity, new PayOrderJsonRequest(params),
                new ProgressRequest.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(boolean success, int code, String msg, JSONObject response) {
                        // 请求服务器分配该笔充值的计费信息
                        if (success) {
                            // 显示提取到的数据
                            orderId = response.optString("order");
                            storeOrder();

                            showPayDialog(payType, response.optString("url"));
                        } else {
                            // 记录失败操作
                            reportOrderFailure(params, response, code);

                            // Same split as the base class: the repeat-order result, or onPayError
                            // for anything else.
                            if (code == PayResult.REPEAT_MARK) {
                                // 重复下单
                                deliverResult(PayResult.REPEAT_ORDER);
                            } else {
                                onPayError(msg);
                            }
                        }
                    }
                }).execute(stringOf("m4399_rec_on_processing"));
        return true;
    }

    @Override
    protected void onPayResult(String url, JSONObject response) {
    }

    @Override
    public void showPayDialog(int payType, String url) {
        GlassPayWebDialog dialog = GlassPayWebDialog.newInstance(url);
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
    }

    private boolean isWechatAvailable() {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent();
        // The intent is only queried and never started; it shows whether any activity handles the
        // weixin scheme.
        intent.setData(Uri.parse("weixin://"));//Intent带上此url，用来判断是否需要跳转至第三方支付软件

        try {
            // Throws NameNotFoundException when the package is not installed; the handler below
            // shows the same install tip.
            PackageInfo packageInfo = packageManager.getPackageInfo(wechatPackage, 0);

            if (null != packageInfo) {
                Logger.i("Wechat app installed: %s, %s, %s",
                        packageInfo.packageName,
                        packageInfo.versionName,
                        packageInfo.versionCode);

                // An installed app with no activity for the scheme still counts as unavailable and
                // shows the tip.
                if (canHandleIntent(activity, intent)) {
                    Logger.i("Support weixin:// protocol");
                    return true;
                } else {
                    Toast.makeText(activity, ResourceUtils.getText("m4399_rec_wx_install_tips"),
                            Toast.LENGTH_LONG).show();
                    Logger.i("Do not Support weixin:// protocol");
                    return false;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("The package %s inquired not exist", wechatPackage);
            Toast.makeText(activity, ResourceUtils.getText("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG).show();
        }

        // Reached after the exception or a null package info, and the null case shows no toast.
        return false;
    }

    private boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> activities =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activities.size() > 0;
    }

    private String buildSmsHint() {
        // The prefix text followed by the channel's hint.
        return stringOf("m4399_rec_sms_hint_prefix") + payConfig.channel.hint;
    }

    /**
     * Wechat payment creator.
     */
    public static class Factory implements PayImpl.PayImplCreator {

        @Override
        public PayImpl newInstance(FragmentActivity activity, int payType) {
            return new WechatPayImpl(activity, payType);
        }
    }

}
