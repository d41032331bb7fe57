/*
 * Filters text coming from the input method before it reaches the field. onCreateInputConnection()
 * wraps the editor's connection so each commitText and setComposingText call is checked by
 * shouldBlockInput(), using the rule chosen by setLimitType(). A blocked call returns false
 * without changing the field and shows a toast giving the reason.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class LimitEditText extends EditText {

    /**
     * 1, the default, is the name rule and 2 the ID card rule; any other value lets all input
     * through.
     */
    private int limitType = 1;

    public LimitEditText(Context context) {
        super(context);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Null when the view offers no connection; nothing is wrapped then.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (null == connection) {
            return null;
        }
        return new LimitInputConnection(
                connection, true);
    }

    private class LimitInputConnection extends InputConnectionWrapper implements
            InputConnection {

        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Returning false tells the input method the text was not committed.
            if (shouldBlockInput(text)) {
                return false;
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (shouldBlockInput(text)) {
                return false;
            }
            return super.setComposingText(text, newCursorPosition);
        }
    }

    public void setLimitType(int type) {
        this.limitType = type;
    }

    private boolean shouldBlockInput(CharSequence text) {
        switch (limitType) {
            // for input ID/real name
            case 1:
                // Only the inserted text is tested, not the whole field, against Latin letters,
                // the u4e00 to u9fa5 range, '|' and an apostrophe; empty text passes.
                if (!TextUtils.isEmpty(text.toString())
                        && !NumberUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", text.toString())) {
                    ToastUtils.show(getContext(),
                            ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                    return true;
                }
                break;
            // for input ID card
            case 2:
                // The checks run on the text as it would read with the new text in place of the
                // selection. An empty result falls through and is allowed.
                String id = new StringBuilder(getText()).replace(Math.min(getSelectionStart(), getSelectionEnd()),
                        Math.max(getSelectionStart(), getSelectionEnd()), text.toString()).toString();
                // Up to 17 characters, any non-digit blocks via checkDigitsOnly().
                if (id.length() > 0 && id.length() <= 17) {
                    return checkDigitsOnly(id);
                } else if (id.length() == 18) {
                    boolean result = checkDigitsOnly(id.substring(0, 17));
                    if (result || NumberUtils.matches("[0-9X]", id.substring(17, 18))) {
                        return result;
                    }
                    ToastUtils.show(getContext(),
                            ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                    return true;
                } else if (id.length() > 18) {
                    boolean result = checkDigitsOnly(id.substring(0, 17));
                    if (result || NumberUtils.matches("[0-9X]", id.substring(17, 18))) {
                        if (!result) {
                            ToastUtils.show(getContext(),
                                    ResourceUtils.getString("m4399_ope_bind_id_card_max"));
                            return true;
                        }
                        return result;
                    } else {
                        ToastUtils.show(getContext(),
                                ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns true, meaning block, when the text is not all digits, showing the digits-only toast
     * as a side effect; callers pass this value straight back.
     */
    private boolean checkDigitsOnly(String text) {
        if (!NumberUtils.matches("[0-9]+", text)) {
            ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
            return true;
        }
        return false;
    }
}
