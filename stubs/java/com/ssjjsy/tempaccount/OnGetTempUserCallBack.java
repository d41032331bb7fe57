/* Stand-in for the temp-account SDK: the answer to a temp-user request. */
package com.ssjjsy.tempaccount;

public interface OnGetTempUserCallBack {
    void a(TempUser user);

    void a(int code, String msg);

    void onCancel();
}
