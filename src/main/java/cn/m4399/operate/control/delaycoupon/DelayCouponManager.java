/*
 * Tracks the user's delayed coupons and counts down their remaining seconds once per second on the
 * main looper, saving the countdowns and notifying observers on every tick. fetchCoupons replaces
 * the coupon list from the server and calls restartCountdown. That rebuilds countdowns from each
 * coupon's delay, overlays the values saved under "<uid>-DELAY-COUPON", and starts ticking if any
 * value is positive. Each tick decrements positive values, saves them, sends the countdowns
 * JSONObject to observers, and marks values that reached zero as -1, creating a HintBannerView
 * when any did. The tick then reschedules itself until no value is positive. delayCoupon and
 * removeCoupon each act on a single coupon, by id or by serial.
 */
package cn.m4399.operate.control.delaycoupon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.RequestSigner;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.model.Coupon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 延期赠送点管理器，获取延期游戏点、记录延期游戏点剩余倒计时 。
 * 
 */
@SuppressWarnings("deprecation")
public class DelayCouponManager extends Observable {

	/**
	 * Filled only by fetchCoupons, which clears it on every successful HTTP reply, even one that
	 * carries no coupons.
	 */
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Maps "<uid>-<serial>" to remaining seconds: a positive value is still counting, 0 is reached
	 * on the tick that ends it, and -1 marks it as expired.
	 */
	private JSONObject countdowns = new JSONObject();

	/**
	 * 判断用户是否有延期游戏点
	 */
	public boolean hasCoupons() {
		return getCoupons().size() > 0;
	}

	/**
	 * Bound to the main looper, so ticks and observer notifications run on the main thread
	 * whatever thread started them; message 1106 is the only one handled.
	 */
	private Handler tickHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1106) {
				countDown();
				// The countdowns are saved before observers are notified, so the stored copy
				// matches what observers receive.
				saveCountdowns();

				setChanged();
				notifyObservers(countdowns);

				Logger.verbose("current remain delays:" + countdowns.toString());

				// Expiry runs after the notification, so observers see 0 exactly once; for
				// example, 1 becomes 0, is sent to observers, and is then set to -1 and the banner
				// is created.
				if (expireZeroCountdowns()) {
					HintBannerView.create();
				}

				// Values of -1 never raise the maximum, so the chain stops once every coupon is at
				// 0 or below.
				if (getMaxCountdown() > 0) {
					Message next = tickHandler.obtainMessage(1106);
					tickHandler.sendMessageDelayed(next, 1000);
				} else {
					cancelTick();
				}
			}
			super.handleMessage(msg);
		}
	};

	/*
	 * countdowns = {'U1001-C1' : delay, 'U1002-C1': delay}.
	 */
	private void rebuildCountdowns() {
		// Starts from each coupon's full delay; loadCountdowns then overwrites these values with
		// saved ones where they exist.
		countdowns = new JSONObject();

		for (Coupon coupon : coupons) {
			try {
				countdowns.put(getUid() + "-" + coupon.getSerial(), coupon.getDelay());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancelling first keeps a single tick chain running; a second chain would decrement twice per
	 * second.
	 */
	private void restartCountdown() {
		// Cancel current countdowns.
		cancelTick();

		// Load remain countdowns from local.
		loadCountdowns();
		if (getMaxCountdown() > 0) {
			scheduleTick();
		} else {
			Logger.info("you do not need to count down");
		}
	}

	/**
	 * 开始倒计时
	 */
	private void scheduleTick() {
		// Sent without delay, so the first decrement happens at once and later ones follow at 1000
		// ms intervals.
		Message msg = tickHandler.obtainMessage(1106);
		tickHandler.sendMessage(msg);
	}

	/**
	 * 取消倒计时
	 */
	public void cancelTick() {
		tickHandler.removeMessages(1106);
	}

	/**
	 * 减少剩余时间
	 */
	private void countDown() {
		try {
			for (Iterator<String> it = countdowns.keys(); it.hasNext();) {
				final String key = it.next();
				// Each value is cast to Integer; values at 0 or -1 are left unchanged.
				final int value = (Integer) countdowns.get(key);
				if (value > 0) {
					countdowns.put(key, (value - 1));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存延期赠送点的剩余时间
	 */
	private void saveCountdowns() {
		final String delayCountdownKey = getUid() + "-DELAY-COUPON";
		// An empty map deletes the stored entry instead of saving "{}".
		if (countdowns.length() == 0) {
			SdkEnvironment.getInstance().removeProperty(delayCountdownKey);
		} else {
			SdkEnvironment.getInstance().setProperty(delayCountdownKey, countdowns.toString());
		}
	}

	private JSONObject readSavedCountdowns() {
		final String delayCountdownKey = getUid() + "-DELAY-COUPON";
		// A missing or unparsable saved string yields an empty object, so the server delays stand
		// unchanged.
		final String saved = getSessionStore().get(delayCountdownKey, "");
		if (TextUtils.isEmpty(saved)) {
			return new JSONObject();
		}

		try {
			return new JSONObject(saved);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * 从本地加载剩余时间信息
	 */
	public void loadCountdowns() {
		rebuildCountdowns();
		JSONObject saved = readSavedCountdowns();
		try {
			for (Iterator<String> it = countdowns.keys(); it.hasNext();) {
				final String key = it.next();
				// Only keys of current coupons take saved values, so saved entries for vanished
				// coupons are dropped. For example, saved {"U-C1":30,"U-C9":5} with coupon C1
				// (delay 60) gives {"U-C1":30}.
				if (!saved.isNull(key)) {
					countdowns.put(key, saved.get(key));
				}
			}

			for (Coupon coupon : coupons) {
				final String key = getUid() + "-" + coupon.getSerial();
				final Object remain = countdowns.get(key);
				if (remain != null) {
					// Copies the effective remaining seconds into each Coupon so list consumers
					// see the restored value.
					coupon.setRemainSeconds((Integer) remain);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将结束的剩余时间置为-1
	 * 
	 */
	private boolean expireZeroCountdowns() {
		boolean expired = false;
		try {
			for (Iterator<String> it = countdowns.keys(); it.hasNext();) {
				final String key = it.next();
				final int value = (Integer) countdowns.get(key);
				if (value == 0) {
					countdowns.put(key, -1);
					expired = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return expired;
	}

	/**
	 * 获取最小的剩余时间
	 * 
	 */
	public int getMinCountdown() {
		// The cap is 86400 seconds: an empty map returns 86400, larger values are reported as
		// 86400, and any expired entry makes the result -1.
		final int mostSeconds = 3600 * 24;
		int minRemain = mostSeconds;

		try {
			for (Iterator<String> it = countdowns.keys(); it.hasNext();) {
				final String key = it.next();
				final int value = (Integer) countdowns.get(key);
				if (value < minRemain) {
					minRemain = value;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return minRemain;
	}

	/**
	 * 获取最大的剩余时间
	 * 
	 */
	private int getMaxCountdown() {
		// Starting at 0 makes an empty map, or one with only zero and expired values, return 0.
		int maxRemain = 0;
		try {
			for (Iterator it = countdowns.keys(); it.hasNext();) {
				final String key = (String) it.next();
				final int value = (Integer) countdowns.get(key);
				if (value > maxRemain) {
					maxRemain = value;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return maxRemain;
	}

	public void removeCoupon(String serial) {
		// The serial is dropped from both the in-memory and the saved countdowns before the
		// matching coupons are removed from the list.
		countdowns.remove(getUid() + "-" + serial);
		saveCountdowns();

		for (Iterator<Coupon> it = coupons.iterator(); it.hasNext();) {
			Coupon coupon = it.next();
			if (coupon.getSerial().equals(serial)) {
				it.remove();
			}
		}
	}

	/**
	 * 当前应用的 Session Store
	 * 
	 */
	private SdkEnvironment getSessionStore() {
		return SdkEnvironment.getInstance();
	}

	private String getUid() {
		return getSessionStore().getUserInfo().getUid();
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
	}

	/**
	 * 取回赠送点
	 * 
	 */
	public void delayCoupon(String cid, final ResultCallback callback) {
		HttpClient httpClient = new HttpClient();

		Map<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);
		params.put("uid", SdkEnvironment.getInstance().getUserInfo().getUid());

		Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.DELAY_COUPON, params.toString());

		// The cid and uid are signed for the DELAY_COUPON endpoint, and the signed params are what
		// is posted.
		RequestParams requestParams = RequestSigner.sign(params, ApiUrls.DELAY_COUPON);

		httpClient.post(ApiUrls.DELAY_COUPON, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.debug("delay coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");

				if (response != null) {
					final int code = response.optInt("code");
					final String message = response.optString("message", "");

					// Success is reported with code 0; a failure passes the server's code through,
					// and a null body or network error uses code 2.
					if (code == 200) { // Success: delay coupon successfully.
						callback.onResult(new ApiResult(0, true, ResourceUtils.getString("m4399_ope_draw_coupon_success")));
					} else { // failed
						callback.onResult(new ApiResult(code, false, message));
					}
				} else {
					callback.onResult(new ApiResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse
						+ "]");
				callback.onResult(new ApiResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString
						+ "]");
				callback.onResult(new ApiResult(2, false, ResourceUtils.getString("m4399_rec_coupon_draw_exception")));
			}
		});
	}

	/**
	 * 获取延期赠送点列表
	 * 
	 */
	public void fetchCoupons(final ResultCallback callback) {
		HttpClient httpClient = new HttpClient();

		Map<String, String> params = new HashMap<String, String>();
		params.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
		params.put("device", SdkEnvironment.getInstance().getDeviceJson());

		Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.DELAY_COUPON_LIST, params.toString());

		RequestParams requestParams = RequestSigner.sign(params, ApiUrls.DELAY_COUPON_LIST);

		httpClient.post(ApiUrls.DELAY_COUPON_LIST, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				coupons.clear();

				if (response != null) {
					final JSONArray array = response.optJSONArray("result");
					final String message = response.optString("message", "");
					final int code = response.optInt("code");

					// A reply without a "result" array counts as no coupons.
					if (code == 200 && array != null && array.length() > 0) {
						/*
						 * Build Coupon objects from API.
						 */
						for (int i = 0; i < array.length(); i++) {
							// Each array element is parsed into a Coupon in order;
							// restartCountdown runs only after the whole list is built.
							final Coupon coupon = Coupon.parse(array.optJSONObject(i));
							coupons.add(coupon);
						}

						restartCountdown();
						callback.onResult(new ApiResult(0, true, message));
					} else {
						Logger.info("you do not have any delay coupon:" + message);
						// A non-200 code or an empty or absent result array is reported as failure
						// code 2 with the server's message, and no countdown is restarted.
						callback.onResult(new ApiResult(2, false, message));
					}
				} else {
					Logger.info("request error,response is null,statusCode is" + statusCode);
					callback.onResult(new ApiResult(2, false, ""));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse
						+ "]");
				callback.onResult(new ApiResult(2, false, ""));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString
						+ "]");
				callback.onResult(new ApiResult(2, false, ""));
			}
		});
	}

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
}
