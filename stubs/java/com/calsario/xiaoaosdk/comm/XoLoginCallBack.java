/*
 * Stand-in for the statistics SDK's (xiaoaosdk) login callback.
 */
package com.calsario.xiaoaosdk.comm;

import com.calsario.jallatro.sdk.login.UserBean;

public interface XoLoginCallBack {
    void loginSuccess(UserBean user);

    void loginFail(String reason);
}
