package cn.m4399.operate.ui.fragment;

import android.content.Context;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A title, a text and an OK button.
 */
class CouponHintDialog {

    static class Builder {
        private final BaseDialog.Builder builder;

        Builder(Context context) {
            builder = new BaseDialog.Builder(context);
        }

        Builder setContent(String content) {
            builder.setMessage(content);
            return this;
        }

        Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        /**
         * Title and content may be set in any order; the OK button is added only at show, with no
         * listener of its own.
         */
        void show() {
            builder.setPositiveButton(ResourceUtils.getString("m4399_ope_coupon_hint_ok"), null).create().show();
        }
    }
}
