package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.core.AccountStore;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.LoginSession;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.web.WebFragment;
import cn.m4399.operate.ui.widget.BindPhoneDialog;
import cn.m4399.operate.ui.widget.LoginDialog;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The account jobs behind OperateCenter: login, switch, logout, cached accounts, quit dialog,
 * real-name check, phone binding, the forum pages, and the user centre's activation code.
 */
public class AccountController {

    /**
     * ok is true only for server code 200; message is the server's text, or a generic error on
     * network failure.
     */
    public interface ActivationCallback {
        void onResult(boolean ok, String message);
    }

    private final Context context;
    /** Set by logout(true): the next sign-in (or leaving it) ends an account switch. */
    private boolean switching;

    public AccountController(Context context) {
        this.context = context;
    }

    /** A session kept from init shows the ball at once. */
    public static void onSdkInited(boolean kept) {
        if (kept) {
            SdkEnvironment.getInstance().getBallView().create();
        }
    }

    public static boolean isLogin() {
        return SdkEnvironment.getInstance().isLoginState();
    }

    /**
     * Already signed in: answers at once with code 20 and the current user, and shows no dialog.
     * Otherwise the dialog's outcome gives 16 (signed in) or 18 (cancelled). ctx must be an
     * Activity.
     */
    public void login(Context ctx, final OperateCenter.OnLoginFinishedListener l) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        if (isLogin()) {
            l.onLoginFinished(true, 20, userInfo.toUser());
            return;
        }
        new LoginDialog((Activity) ctx, new LoginDialog.Callback() {
            @Override
            public void onSignedIn(JSONObject result) {
                // Saved first, so addAccount and toUser see the new account's data.
                userInfo.loadAndSave(result);
                AccountStore.getInstance().addAccount(userInfo.getName());
                User user = userInfo.toUser();
                l.onLoginFinished(true, 16, user);
                // The game's login listener hears first; a pending switch then ends with the same
                // user.
                endSwitch(true, user);
                SdkEnvironment.getInstance().getBallView().create();
                // An account not yet activated opens the user centre with FRG_TYPE 3.
                if (!userInfo.isActivated()) {
                    context.startActivity(new Intent(context, UserCenterActivity.class).putExtra("FRG_TYPE", 3));
                }
            }

            @Override
            public void onCancelled() {
                // Cancelling still ends a pending switch, reported as a failure with an empty
                // User.
                l.onLoginFinished(false, 18, new User());
                endSwitch(false, new User());
            }
        }).show();
    }

    /**
     * Reports at most once per switch, because the flag is cleared before the listener runs.
     */
    private void endSwitch(boolean success, User user) {
        if (switching) {
            switching = false;
            OperateCenter.getInstance().getOnInitGloabListener().onSwitchUserAccountFinished(success, user);
        }
    }

    /**
     * Ends the session on this device only. A switch (switching true) tells the game at the
     * following sign-in instead of here.
     */
    public void logout(boolean switching) {
        // Set even when no one is signed in, so a switch started while signed out still ends at
        // the next sign-in.
        this.switching = switching;
        OperateCenter.OnInitGloabListener listener = OperateCenter.getInstance().getOnInitGloabListener();
        if (!isLogin()) {
            // Already signed out: a plain logout gets (false, 10207), and a switch gets no logout
            // call at all.
            if (!switching) {
                listener.onUserAccountLogout(false, 10207);
            }
            return;
        }
        // User data and login state are cleared and the ball removed before the game is told.
        SdkEnvironment.getInstance().getUserInfo().clear();
        SdkEnvironment.getInstance().setLoginState(false);
        SdkEnvironment.getInstance().getBallView().destroy();
        if (!switching) {
            listener.onUserAccountLogout(true, 200);
        }
    }

    public void setServer(String serverName) {
        SdkEnvironment.getInstance().getUserInfo().setServer(serverName);
    }

    /**
     * Every way out answers the listener: confirm gives true, while the continue button or a
     * back-cancel gives false.
     */
    public void quitGame(Activity activity, final OperateCenter.OnQuitGameListener l) {
        new QuitAlertDialog.Builder(activity)
                .setTitle(ResourceUtils.getString("m4399_ope_quit_title"))
                .setMessage(ResourceUtils.getString("m4399_ope_quit_message"))
                .setPositiveButton(ResourceUtils.getString("m4399_ope_quit_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        l.onQuitGame(true);
                    }
                })
                .setNegativeButton(ResourceUtils.getString("m4399_ope_quit_continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        l.onQuitGame(false);
                    }
                })
                .show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        l.onQuitGame(false);
                    }
                });
    }

    public void nameAuthentication(Activity activity, OperateCenter.NameAuthSuccessListener listener) {
        new NameAuthenticationDialog(activity, listener).show();
    }

    public User getCurrentAccount() {
        return SdkEnvironment.getInstance().getUserInfo().toUser();
    }

    public boolean removeCacheAccount(String name) {
        return AccountStore.getInstance().removeAccount(name);
    }

    public String[] getCacheAccounts() {
        return AccountStore.getInstance().loadAccountList();
    }

    public void showGameForum(Activity activity) {
        LoginSession game = SdkEnvironment.getInstance().getGameInfo();
        openPage(activity, game.getForumDeepLink(), game.getForumUrl(), ResourceUtils.getString("m4399_ope_forum_title"));
    }

    public void showGameCircleDetail(Activity activity, int topicId) {
        LoginSession game = SdkEnvironment.getInstance().getGameInfo();
        // Both patterns take topicId through String.format; a pattern without a placeholder comes
        // back unchanged.
        openPage(activity, String.format(game.getTopicDeepLink(), topicId), String.format(game.getTopicUrl(), topicId),
                ResourceUtils.getString("m4399_ope_index_game_circle"));
    }

    public void showGameCommentArea(Activity activity) {
        LoginSession game = SdkEnvironment.getInstance().getGameInfo();
        openPage(activity, game.getCommentDeepLink(), game.getCommentUrl(), ResourceUtils.getString("m4399_ope_comment_title"));
    }

    /** As the quit dialog does: a resolvable deep link first, else the web page. */
    private void openPage(Activity activity, String deepLink, String url, String title) {
        if (AccountCenterUtils.isIntentAvailable(deepLink)) {
            new WebFragment(activity).setUrl(deepLink).show();
        } else if (TextUtils.isEmpty(url)) {
            ToastUtils.show(activity, ResourceUtils.getString("m4399_ope_null_url"));
        } else {
            activity.startActivity(new Intent(activity, CustomWebActivity.class)
                    .putExtra("custom.web.url", url).putExtra("custom.web.title", title));
        }
    }

    /**
     * Answers -2 when signed out and 1 when the cached state says bound, without asking the
     * server; otherwise the dialog reports the result.
     */
    public void bindPhone(Context ctx, OperateCenter.OnPhoneBindResultListener l) {
        if (!isLogin()) {
            l.onPhoneBindResult(-2, ResourceUtils.getString("m4399_ope_error_unlogin"));
        } else if (SdkEnvironment.getInstance().getUserInfo().getPhoneBound() == 1) {
            l.onPhoneBindResult(1, ResourceUtils.getString("m4399_ope_bind_already"));
        } else {
            new BindPhoneDialog(ctx, l).show();
        }
    }

    /**
     * Codes: -2 signed out, the server's phone_bound on code 200, -1 for other server codes, -3 on
     * a network failure.
     */
    public void checkBindPhoneState(final OperateCenter.OnCheckPhoneBindStateListener l) {
        if (!isLogin()) {
            l.onCheckPhoneBindState(-2, ResourceUtils.getString("m4399_ope_error_unlogin"));
            return;
        }
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.BIND_STATE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optInt("code") == 200) {
                    int bound = response.optJSONObject("result").optInt("phone_bound");
                    // Cached, so a later bindPhone can answer 1 without opening the dialog.
                    userInfo.setPhoneBound(bound);
                    l.onCheckPhoneBindState(bound, response.optString("message"));
                } else {
                    l.onCheckPhoneBindState(-1, response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                l.onCheckPhoneBindState(-3, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }

    /** Activates the signed-in account with an activation code. */
    public void activate(String code, final ActivationCallback cb) {
        final UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("state", userInfo.getState());
        params.put("uid", userInfo.getUid());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());

        new HttpClient().post(ApiUrls.ACTIVATION, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only code 200 marks the account activated and stores vip_state from result.
                boolean ok = response.optInt("code") == 200;
                if (ok) {
                    userInfo.setActivated(true);
                    userInfo.setVipState(response.optJSONObject("result").optInt("vip_state"));
                }
                cb.onResult(ok, response.optString("message"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                cb.onResult(false, ResourceUtils.getString("m4399_ope_error_known"));
            }

            // Also covers replies that are not JSON, so the callback is answered in that case too.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                cb.onResult(false, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
