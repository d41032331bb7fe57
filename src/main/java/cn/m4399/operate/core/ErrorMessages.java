/*
 * Maps SDK result codes to localized message strings, grouped by network, login, logout, payment,
 * update and process-kill outcomes. The table is filled once, in the static initializer, when the
 * class is first used, so ResourceUtils must already be initialized by then; SdkEnvironment.init
 * does that. SparseArray.get returns null for a code that has no entry.
 */
package cn.m4399.operate.core;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class ErrorMessages {
    /**
     * Keys are the integer result codes; each value is resolved once at class load and then kept
     * as a plain string.
     */
    public static SparseArray<String> messages = new SparseArray<>();

    static {
        // 网络不可用
        messages.put(-2, ResourceUtils.getString("m4399_ope_no_network"));

        // 登录返回
        messages.put(16, ResourceUtils.getString("m4399_ope_login_success"));
        messages.put(25, ResourceUtils.getString("m4399_ope_login_failed_error_known"));
        messages.put(17, ResourceUtils.getString("m4399_ope_sdk_login_failed_unable_access_oauth2"));
        messages.put(19, ResourceUtils.getString("m4399_ope_login_error_key"));
        messages.put(20, ResourceUtils.getString("m4399_ope_login_already_login"));
        messages.put(21, ResourceUtils.getString("m4399_ope_checking_error_not_inited"));
        messages.put(18, ResourceUtils.getString("m4399_ope_login_failed_user_cancelled"));

        // 登出返回
        messages.put(200, ResourceUtils.getString("m4399_ope_logout_success"));
        messages.put(10207, ResourceUtils.getString("m4399_ope_logout_failed"));
        // 支付返回
        messages.put(66, ResourceUtils.getString("m4399_ope_pay_failed_init_error"));
        messages.put(69, ResourceUtils.getString("m4399_ope_pay_failed_fetch_token"));

        // 更新返回
        messages.put(48, ResourceUtils.getString("m4399_ope_sdk_update_success"));
        // Update results use the consecutive codes 48 to 54, one per outcome.
        messages.put(49, ResourceUtils.getString("m4399_ope_update_result_no_update"));
        messages.put(50, ResourceUtils.getString("m4399_ope_update_result_user_canclled"));
        messages.put(51, ResourceUtils.getString("m4399_ope_update_result_update_now"));
        messages.put(52, ResourceUtils.getString("m4399_ope_update_result_download_success"));
        messages.put(53, ResourceUtils.getString("m4399_ope_update_result_check_error"));
        messages.put(54, ResourceUtils.getString("m4399_ope_update_result_download_error"));

        // 进程查杀
        messages.put(-153, ResourceUtils.getString("m4399_ope_process_killed"));
    }
}
