/*
 * Base for SMS-style payments. pay is wrapped in a SEND_SMS permission request, and the inherited
 * pay flow runs only after the permission is granted. startPay requests an order from the server,
 * stores its "order" id and hands the whole response to the subclass's onOrderReceived. Repeated
 * orders and other server failures are finished here. checkPrecondition always passes for these
 * payments.
 */
package cn.m4399.recharge.control.payimpl.sms;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionHelper;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.control.flow.impl.SmsPayControl;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.request.PayOrderJsonRequest;
import cn.m4399.recharge.core.ProgressRequest;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

public abstract class BasePayImpl extends PayImpl {

    public BasePayImpl(FragmentActivity activity, int pid) {
        super(activity, pid);

        // Subclasses share the SMS payment flow object.
        payFlow = new SmsPayControl();
    }

    /**
     * The base pay flow runs only after SEND_SMS is granted. Denial, including permanent denial,
     * only shows a toast and calls nothing on the callback.
     */
    @Override
    public void pay(final ServerConfigHolder serverConfig, final PayCallback callback) {
        // The permission prompt uses the SDK's current activity, which can differ from the
        // activity given to the constructor.
        PermissionHelper helper = SdkEnvironment.getInstance().getPermissionHelper();
        final Context context = SdkEnvironment.getInstance().getCurrentActivity();
        helper.requestPermission(context, new PermissionCallback() {
            @Override
            public void onGranted() {
                // This calls PayImpl.pay directly and skips this override, so the permission is
                // not requested a second time.
                BasePayImpl.super.pay(serverConfig, callback);
            }

            @Override
            public void onDenied() {
                Toast.makeText(context, ResourceUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermanentlyDenied() {
                Toast.makeText(context, ResourceUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }
        }, ResourceUtils.getString("m4399_rationale_sms_permission"), Manifest.permission.SEND_SMS);
    }

    @Override
    protected boolean startPay() {
        // The order request is made only when the base startPay did not already handle the
        // payment.
        if (!super.startPay()) {
            final RequestParams params = buildParams(String.valueOf(payId), payInfo);
            new ProgressRequest<JSONObject>(
                    activity,
                    new PayOrderJsonRequest(params),
                    new ProgressRequest.ResponseCallback<JSONObject>() {

                        @Override
                        public void onResponse(boolean success, int code, String message,
                                            JSONObject data) {
                            if (success) {
                                // orderId is set and stored before onOrderReceived, so subclasses
                                // can use it in their SMS or SDK calls.
                                orderId = data.optString("order");
                                storeOrder();
                                onOrderReceived(data);
                            } else {
                                reportOrderFailure(params, data, code);
                                if (code == PayResult.REPEAT_MARK) {
                                    // order repeated request
                                    finishWith(PayResult.REPEAT_ORDER);
                                } else {
                                    // The server message is passed straight to the error handler.
                                    onPayError(message);
                                }
                            }
                        }

                    }).execute(stringOf("m4399_rec_on_processing"));
        }
        // Returns true whether or not the order request was made here.
        return true;
    }

    /**
     * Called when the order requested from server, then start SMS processing.
     *
     * @param data The requested order from server
     */
    protected abstract void onOrderReceived(JSONObject data);

    @Override
    protected boolean checkPrecondition() {
        // Accepts every payment here, so the base class's precondition check is never called for
        // SMS payments.
        return true;
    }
}
