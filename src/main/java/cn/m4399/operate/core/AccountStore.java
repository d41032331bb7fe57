/*
 * Keeps the names of accounts that have logged in on this device as one comma-separated string
 * under the "accounts" key of a KeyValueStore. The singleton needs init called with a Context
 * before any other method, since every read and write goes through the store that init creates.
 * addAccount and removeAccount each load the list, rebuild the whole string and write it back.
 */
package cn.m4399.operate.core;

import android.content.Context;

import cn.m4399.recharge.utils.common.KeyValueStore;

/**
 * 记录本机上面登录过的账号列表
 */
public class AccountStore {
    private static AccountStore instance;
    private KeyValueStore store;

    private AccountStore() {}

    public static AccountStore getInstance() {
        synchronized (AccountStore.class) {
            if (instance == null)
                instance = new AccountStore();
        }
        return instance;
    }

    public AccountStore init(Context context) {
        store = new KeyValueStore(context, "ope_sdk", "accounts");
        return this;
    }

    /**
     * Puts name first and keeps at most four other names in their stored order, dropping any copy
     * of name; e.g. stored "b,a,c,d,e,f" and name "a" give "a,b,c,d,e".
     */
    public void addAccount(String name) {
        String[] rNames = loadAccountList();
        if (rNames == null) {
            saveAccounts(name);
            return;
        }

        // 只保留 5 个账号，而且新的排在前面。
        String rName = name;
        for (int i = 0, maxi = 0; i < rNames.length; i++) {
            if (!name.equals(rNames[i]) && maxi < 4) {
                rName += "," + rNames[i];
                maxi ++;
            }
        }
        saveAccounts(rName);
    }

    /**
     * Rebuilds the list without every entry equal to name and writes it back even when nothing
     * matched. Removing the only name stores an empty string rather than clearing the key. Returns
     * whether name was found.
     */
    public boolean removeAccount(String name) {
        String[] names = loadAccountList();
        if (names == null)
            return false;

        String rName = "";
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                index = i;
                continue;
            }

            if (0 != rName.length())
                rName += "," + names[i];
            else
                rName += names[i];
        }
        saveAccounts(rName);

        return index != -1;
    }

    /**
     * Returns null only when nothing was ever saved; otherwise split(",") yields at least one
     * element.
     */
    public String[] loadAccountList() {
        String accounts = store.getProperty("accounts", null);
        if (accounts == null) {
            return null;
        }
        return accounts.split(",");
    }

    private void saveAccounts(String account) {
        store.setProperty("accounts", account);
    }

    public String getAccounts() {
        return store.getProperty("accounts");
    }
}
