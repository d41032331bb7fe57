package cn.m4399.recharge.model;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's coupons from the server, and the text telling how to get more.
 */
public class CouponModel {

    /**
     * Gets the current game's key and a coupon's game key; the coupon is kept only when this
     * returns true.
     */
    public interface AmountChecker {
        boolean check(int gameKey, int couponGameKey);
    }

    private List<Coupon> coupons = new ArrayList<>();
    private String howToGetText = "";

    public void load(final ResultCallback callback, final AmountChecker checker) {
        RequestParams params = new RequestParams();
        params.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
        params.put("uid", SdkEnvironment.getInstance().getUserInfo().getUid());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());

        new HttpClient().post(ApiUrls.COUPON_LIST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response.optInt("code");
                if (code == 200) {
                    // An unparsable game key becomes 0, both for the game and for each coupon.
                    int gameKey = NumberUtils.parseInt(SdkEnvironment.getInstance().getGameInfo().getGameKey(), 0);
                    JSONArray array = response.optJSONArray("result");
                    List<Coupon> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Coupon coupon = Coupon.parseWithId(array.optJSONObject(i));
                        if (checker.check(gameKey, NumberUtils.parseInt(coupon.getGameKey(), 0))) {
                            list.add(coupon);
                        }
                    }
                    // The list and text are replaced only on code 200; any other code keeps the
                    // previous ones.
                    coupons = list;
                    howToGetText = response.optString("how_to_get");
                }
                // Called on every parsed reply; success is true only for code 200, and the
                // server's message is passed on.
                callback.onResult(new ApiResult(code, code == 200, response.optString("message")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                // Both failure paths report code 2, success false and the same network-failure
                // text.
                callback.onResult(new ApiResult(2, false, ResourceUtils.getString("m4399_ope_coupon_network_failure")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                callback.onResult(new ApiResult(2, false, ResourceUtils.getString("m4399_ope_coupon_network_failure")));
            }
        });
    }

    /**
     * Returns the stored list itself, which the next code-200 load swaps out.
     */
    public List<Coupon> getCoupons() {
        return coupons;
    }

    public String getHowToGetText() {
        return howToGetText;
    }
}
