/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): resources by name and the service phone. */
package com.arcsoft.hpay100.utils;

import android.content.Context;

import com.arcsoft.hpay100.HPaySdkAPI;

public class HPayRes {

    public static int getIdByName(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static String getKfPhone(Context ctx) {
        return HPaySdkAPI.kfphone;
    }
}
