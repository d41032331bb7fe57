package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.core.AccountStore;

/**
 * Sets up the account centre's parts before the first sign-in.
 */
public class AccountCenterHelper {
    private final Context context;

    public AccountCenterHelper(Context context) {
        this.context = context;
    }

    /**
     * Loads the account store; call this before any sign-in touches AccountStore.
     */
    public void preInit() {
        AccountStore.getInstance().init(context);
    }
}
