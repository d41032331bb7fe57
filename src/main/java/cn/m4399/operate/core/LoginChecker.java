/*
 * After login, runs two independent server checks and reports them together: a login-state request
 * and a login-info request that may yield an announcement. Each response handler sets its flag,
 * stateChecked or infoChecked, on success or failure and then calls finishListener. finishListener
 * invokes the stored LoginCallback only when both flags are true, so the callback fires on
 * whichever response arrives second. check starts both requests, and recheck repeats only the
 * state request. queryUserStatus is a separate request that reports straight to its own
 * ResultCallback.
 */
package cn.m4399.operate.core;

import android.text.TextUtils;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.Announcement;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录成功后检查外部条件
 */
public class LoginChecker {
    private boolean stateChecked = false;
    private boolean infoChecked = false;

    /**
     * Becomes true only after a state response with code 200; failures leave the earlier value,
     * and check does not reset it.
     */
    private boolean stateValid = false;
    private Announcement loginInfo;
    private LoginCallback callback;

    /**
     * The first of the two responses finds one flag still false and does nothing; the second
     * delivers the combined result.
     */
    private FinishListener finishListener = new FinishListener() {
        @Override
        public void onFinish() {
            if (stateChecked && infoChecked && callback != null) {
                callback.onResult(stateValid, loginInfo);
            }
        }
    };

    /**
     * Resets the flags and the announcement before starting both requests, so values from an
     * earlier round are not reported. When no user is logged in, both requests are skipped and the
     * flags stay false, so no result is delivered.
     */
    public void check(LoginCallback cb) {
        callback = cb;
        stateChecked = false;
        infoChecked = false;
        loginInfo = null;
        checkState();
        fetchLoginInfo();
    }

    /**
     * Marks info as already checked and keeps loginInfo from the previous check, so only the state
     * response is awaited and the callback receives the earlier announcement, or null.
     */
    public void recheck(LoginCallback cb) {
        callback = cb;
        infoChecked = true;
        stateChecked = false;
        checkState();
    }

    public interface LoginCallback {
        void onResult(boolean valid, Announcement info);
    }

    /**
     * 检查登录状态是否合法
     */
    private void checkState() {
        if (!OperateCenter.getInstance().isLogin())
            return;

        HttpClient client = new HttpClient();
        client.get(formatUrl(ApiUrls.LOGIN_STATE), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optInt gives 0 when "code" is missing, which counts as invalid.
                int code = response.optInt("code");
                if (code == 200)
                    stateValid = true;
                else
                    stateValid = false;

                stateChecked = true;
                finishListener.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // stateChecked is still set on failure so the callback is not held back;
                // stateValid keeps its earlier value.
                super.onFailure(statusCode, headers, responseString, throwable);
                stateChecked = true;
                finishListener.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                stateChecked = true;
                finishListener.onFinish();
            }
        });
    }

    /**
     * Fills the two format slots of url with the game key and the login state, in that order, then
     * percent-encodes every "|" as "%7C"; e.g. a state "ab|cd" appears as "ab%7Ccd".
     */
    private String formatUrl(String url) {
        String gameKey = SdkEnvironment.getInstance().getGameInfo().getGameKey();
        String state = SdkEnvironment.getInstance().getUserInfo().getState();
        String formatUrl = String.format(url, gameKey, state);
        return formatUrl.replace("|", "%7C");
    }

    /**
     * 游戏在线时查询账号状态的接口
     */
    public void queryUserStatus(final ResultCallback resultCallback) {
        if (!OperateCenter.getInstance().isLogin())
            return;

        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.put("uid", SdkEnvironment.getInstance().getUserInfo().getUid());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());

        client.post(ApiUrls.USER_STATUS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                resultCallback.onResult(new ApiResult(
                        response.optInt("code"),
                        response.optBoolean("result"),
                        response.optString("message")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                resultCallback.onResult(new ApiResult(
                        2,
                        false, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                resultCallback.onResult(new ApiResult(
                        2,
                        false, ""));
            }
        });
    }

    private void fetchLoginInfo() {
        if (!OperateCenter.getInstance().isLogin())
            return;

        final String gameKey = SdkEnvironment.getInstance().getGameInfo().getGameKey();
        final String state = SdkEnvironment.getInstance().getUserInfo().getState();
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.add("gamekey", gameKey);
        params.add("state", state);

        client.post(ApiUrls.LOGIN_INFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonResult) {
                if (jsonResult != null) {
                    int code = jsonResult.optInt("code");
                    JSONObject content = jsonResult.optJSONObject("result");

                    // 200 成功时写入数据
                    if (code == 200 && content != null) {
                        // 同一次登录只提示一次
                        String time = content.optString("time", "");
                        // An announcement is kept only if it has a non-empty time that has not yet
                        // been seen for this uid; isTimeRecorded records the time on this first
                        // check.
                        if (!TextUtils.isEmpty(time) && !isTimeRecorded(time))
                            loginInfo = new Announcement(content);
                    }
                }
                // Set on every success, even with a null body or a non-200 code, so the callback
                // still fires with loginInfo left null.
                infoChecked = true;
                finishListener.onFinish();
            }

            @Override
            public void onFailure(int i, Header[] headers, String text, Throwable throwable) {
                super.onFailure(i, headers, text, throwable);
                infoChecked = true;
                finishListener.onFinish();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONArray json) {
                super.onFailure(i, headers, throwable, json);
                infoChecked = true;
                finishListener.onFinish();
            }
        });
    }

    /**
     * Keys SdkEnvironment storage by "uid_time"; e.g. uid 42 and time "1700" give "42_1700". The
     * first call stores the time and returns false, and later calls for the same pair return true,
     * so even a plain query marks the time as seen.
     */
    public boolean isTimeRecorded(String time) {
        String uid = SdkEnvironment.getInstance().getUserInfo().getUid();
        String key = "" + uid + '_' + time;
        if (TextUtils.isEmpty(SdkEnvironment.getInstance().get(key, ""))) {
            SdkEnvironment.getInstance().setProperty(key, time);
            return false;
        } else {
            return true;
        }
    }

    private interface FinishListener {
        void onFinish();
    }
}
