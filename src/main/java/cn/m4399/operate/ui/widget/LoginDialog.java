package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.AccountStore;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The login screen: account (the newest cached one filled in) and password, signed in on the
 * server. A refusal stays on the screen with the server's message; leaving it cancels.
 */
public class LoginDialog extends Dialog {
    private final Callback callback;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView messageView;

    public interface Callback {
        void onSignedIn(JSONObject user);

        void onCancelled();
    }

    public LoginDialog(Activity activity, final Callback callback) {
        super(activity, ResourceUtils.getStyle("m4399ActivityTheme"));
        this.callback = callback;
        // close and back both go through cancel, so onCancelled fires; a successful sign-in uses
        // dismiss and does not fire it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayout("m4399_ope_login_dialog"));
        accountEdit = (EditText) findViewById(ResourceUtils.getId("m4399_ope_login_account"));
        passwordEdit = (EditText) findViewById(ResourceUtils.getId("m4399_ope_login_password"));
        messageView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_login_message"));
        // The first name in the cached list is filled in; with no list the field stays empty.
        String[] names = AccountStore.getInstance().loadAccountList();
        if (names != null) {
            accountEdit.setText(names[0]);
        }
        findViewById(ResourceUtils.getId("m4399_ope_login_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(ResourceUtils.getId("m4399_ope_login_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void signIn() {
        RequestParams params = new RequestParams();
        params.put("account", accountEdit.getText().toString().trim());
        // The password is sent untrimmed, unlike the account, so leading and trailing spaces are
        // kept as typed.
        params.put("password", passwordEdit.getText().toString());
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.LOGIN, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optInt("code") == 200) {
                    dismiss();
                    // optJSONObject yields null when the response has no result, and the callback
                    // gets it as is.
                    callback.onSignedIn(response.optJSONObject("result"));
                } else {
                    // A refusal keeps the dialog open with the typed values for a retry; transport
                    // failures use the same message field.
                    messageView.setText(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                messageView.setText(ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }
}
