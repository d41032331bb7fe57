/*
 * Opens a customer-service chat for the current user and tells the server to stop showing an
 * alert. openQq chooses the service number from the user info, falling back to the game's default,
 * and shows a cancellable progress dialog. It then posts qqOpenTimeout to mHandler with a 2000 ms
 * delay. The runnable launches the chat only if that dialog is still showing, so cancelling the
 * dialog within two seconds prevents the launch. requestCloseAlert posts the device and state,
 * records the closed alert in the user info on code 200, and reports the outcome through
 * ResultCallback.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.AppUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>QQ 客服相关功能</p>
 * 
 */
public class QqServiceHelper {

	/**
	 * Set by openQq and read later by qqOpenTimeout to build the chat link.
	 */
	private String qqNumber;

	private FtnnProgressDialog progressDialog;

	/**
	 * Context from the latest openQq call; the runnable uses it to start the chat activity and to
	 * show toasts.
	 */
	private Context mContext;

	/**
	 * 返回结果回调接口
	 *
	 */
	public interface ResultCallback {

		/**
		 * 结果回调接口
		 * 
		 */
		void onResult(boolean isSuccess, String msgIfFailure);
	}

	/**
	 * Runs two seconds after openQq. The isShowing check makes it a no-op once the dialog has been
	 * cancelled or dismissed.
	 */
	Runnable qqOpenTimeout = new Runnable() {

		@Override
		public void run() {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;

				if (AppUtils.isQqInstalled(mContext)) {
					try {
						// With no user-specific service number, the game's default service URL is
						// opened instead of a chat link built from qqNumber.
						final String url = TextUtils.isEmpty(SdkEnvironment.getInstance().getUserInfo().getServiceQq())
								? SdkEnvironment.getInstance().getGameInfo().getDefaultServiceUrl()
								: "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber;
						mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
					} catch (Exception e) {
						// A startActivity that throws, for example when no app handles the link,
						// gets the same install hint as a missing app.
						ToastUtils.show(mContext, ResourceUtils.getString("m4399_ope_warn_install_qq"));
					}
				} else {
					ToastUtils.show(mContext, ResourceUtils.getString("m4399_ope_warn_install_qq"));
				}
			}
		}
	};

	/**
	 * Created when the helper is constructed, so the delayed runnable runs on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();

	public void openQq(Context context) {

		mContext = context;

		qqNumber = TextUtils.isEmpty(SdkEnvironment.getInstance().getUserInfo().getServiceQq())
				? SdkEnvironment.getInstance().getGameInfo().getDefaultServiceQq()
				: SdkEnvironment.getInstance().getUserInfo().getServiceQq();

		// When both the user's number and the game default are empty, only a toast is shown; no
		// dialog appears and nothing is scheduled.
		if (TextUtils.isEmpty(qqNumber)) {
			ToastUtils.show(context, ResourceUtils.getString("m4399_ope_no_client_qq"));
			return;
		}

		progressDialog = FtnnProgressDialog.createAndShow(context, ResourceUtils.getString("m4399_ope_opening_qq"));
		progressDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling dismisses the dialog and drops the pending runnable, so the timeout
				// never launches the chat.
				progressDialog.dismiss();
				mHandler.removeCallbacks(qqOpenTimeout);
				mHandler.removeCallbacksAndMessages(null);
			}
		});
		mHandler.postDelayed(qqOpenTimeout, 2000);
	}

	public void requestCloseAlert(final ResultCallback callback) {

		HttpClient httpClient = new HttpClient();

		RequestParams requestParams = new RequestParams();
		requestParams.put("device", SdkEnvironment.getInstance().getDeviceJson());
		requestParams.put("state", SdkEnvironment.getInstance().getUserInfo().getState());

		Logger.debug("closeAlert params: " + requestParams);

		httpClient.post(ApiUrls.CLOSE_ALERT, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (response != null) {
					final int code = response.optInt("code");
					if (code == 200) {
						// The closed state is stored locally only on code 200; any other code
						// passes the server's message to the callback.
						SdkEnvironment.getInstance().getUserInfo().setCloseAlert(1);
						callback.onResult(true, "");
					} else {
						String message = response.optString("message");
						callback.onResult(false, message);
					}
				} else {
					// A success callback with a null body is treated like a failed submit.
					callback.onResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				// Both failure overloads report the same fixed message, whatever the status or
				// body.
				callback.onResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				super.onFailure(statusCode, headers, responseString, error);
				callback.onResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
			}
		});
	}
}
