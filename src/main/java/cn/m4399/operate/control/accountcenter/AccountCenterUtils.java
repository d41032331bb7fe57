/*
 * Helpers for the account center screens: they check whether an intent action has a handler, fetch
 * a page link from the server and resolve it to a primary or backup URL, and swap fragments in the
 * activity's container. requestLink shows the shared static loading dialog before its POST, and
 * both response paths close it through dismissLoading. When the server supplies a backup URL, the
 * primary is probed with a HEAD request, and the caller gets the backup in both slots if the probe
 * fails. The fragment helpers replace content in the view with resource id "framelayout" and pop
 * it back, finishing the activity at the last fragment.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户中心Utils工具类
 * 
 */
public class AccountCenterUtils {

	/**
	 * One loading dialog shared by every requestLink call; showLoading replaces it and
	 * dismissLoading clears it, so only the most recent request's dialog is tracked.
	 */
	private static FtnnProgressDialog loadingDialog;

	/**
	 * Receives the resolved link: backupUrl is empty when the server gave none, and equals url
	 * when the primary failed its reachability probe.
	 */
	public interface LinkCallback {

		public void onLinkReady(String url, String backupUrl);
	}

	/**
	 * 判断指定Action的Intent是否可用
	 */
	public static boolean isIntentAvailable(String action) {
		// The application context from the OperateCenter config is used for the package query, so
		// no activity is needed here.
		final Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
		Intent intent = new Intent(action);
		// True when at least one activity can handle the action.
		return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS).size() > 0;
	}

	/**
	 * 异步请求在线URL地址
	 * 
	 */
	public static void requestLink(final Activity activity, String url, String type, final LinkCallback callback) {

		showLoading(activity);

		// The request carries the link type, the device JSON, the user's state, and top_bar fixed
		// at 1.
		HttpClient httpClient = new HttpClient();
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", type);
		requestParams.put("device", SdkEnvironment.getInstance().getDeviceJson());
		requestParams.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
		requestParams.put("top_bar", 1);

		httpClient.post(url, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.debug("rquest link success: %s", response);
				// The loading dialog is closed before parsing, so it goes away even when the JSON
				// lookup below throws.
				dismissLoading(activity);

				try {
					// Any code other than 200 leaves the callback uncalled and shows no message.
					if (response.optInt("code") == 200) {

						final String linkUrl = response.getJSONObject("result").optString("url");
						final String backupUrl = response.getJSONObject("result").optString("url_backup");

						// The primary URL is probed only when a backup exists; otherwise the
						// primary is handed back as is, with an empty backup.
						if (!TextUtils.isEmpty(backupUrl)) {

							// loading页面
							final FtnnProgressDialog dialog = FtnnProgressDialog
									.createAndShow(activity, ResourceUtils.getString("m4399_ope_loading_page"));

							// 判断url地址是否可用
							new AsyncHttpClient(true, 80, 443).head(linkUrl, new AsyncHttpResponseHandler() {

								// Any failed HEAD request, whether an unreachable host or an error
								// status, routes the backup URL into both callback arguments.
								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
										Throwable error) {
									if (null != dialog) {
										dialog.dismiss();
									}

									if (callback != null) {
										callback.onLinkReady(backupUrl, backupUrl);
									}
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									if (null != dialog) {
										dialog.dismiss();
									}

									if (callback != null) {
										callback.onLinkReady(linkUrl, backupUrl);
									}
								}
							});

						} else {
							if (callback != null) {
								callback.onLinkReady(linkUrl, "");
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				// On a network or HTTP failure the user sees a toast, and the callback is never
				// called.
				dismissLoading(activity);

				// 网络不给力
				ToastUtils.show(activity, ResourceUtils.getString("m4399_ope_error_known"));
			}

		});

	}

	/**
	 * 显示加载中
	 * 
	 */
	private static void showLoading(Activity activity) {

		// 不存在的 Activity
		if (!isActivityValid(activity)) {
			Logger.debug("activity is invalid:" + activity);
			return;
		}

		// An earlier request's dialog goes first, so none is left on screen.
		dismissLoading(activity);
		loadingDialog = new FtnnProgressDialog(activity, ResourceUtils.getString("m4399_ope_loading_page"));
		loadingDialog.show();
	}

	/**
	 * 取消加载中
	 * 
	 */
	private static void dismissLoading(Activity activity) {

		// If the activity is gone, the dialog field is left untouched rather than dismissed
		// against a dead window.
		if (!isActivityValid(activity)) {
			Logger.debug("activity is invalid:" + activity);
			return;
		}

		// The field is nulled after dismissing, so a later showLoading does not dismiss the same
		// dialog twice.
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * 判断 Activity 是否可用
	 */
	private static boolean isActivityValid(Activity activity) {
		return activity != null && !activity.isFinishing();
	}

	/**
	 * 替换 Fragment (Replace + AddBackStack)
	 * 
	 * @param activity
	 *            使用的 Activity
	 */
	public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The back-stack entry is named after the fragment class, and popBackStack in popFragment
		// reverts exactly this replace.
		transaction.replace(ResourceUtils.getId("framelayout"), fragment);
		transaction.addToBackStack(fragment.getClass().getName());
		// 容许在 state 保存以后的支持
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 弹出 Fragment，若到达 Activity 首个Fragment 则关闭
	 * 
	 * @param activity
	 *            使用的 Activity
	 */
	public static void popFragment(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// With exactly one fragment there is nothing to go back to, so the activity is finished;
		// with two or more, the top transaction is popped.
		if (fragmentManager.getFragments().size() == 1) {
			activity.finish();
		} else {
			fragmentManager.popBackStack();
		}
	}

}
