/*
 * Confirm button built from an inflated layout that holds a text label and a progress bar, with
 * methods to switch between spinner and text. setEnabled is overridden to also restyle the text
 * color and background from resources. The constructor calls it with true, so the enabled style
 * applies from the start.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 通用确定按钮
 */
public class SureButtonView extends RelativeLayout {

    private TextView buttonText;
    private ProgressBar mProgressBar;
    private View contentView;

    public SureButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
        // Must follow initView, because the setEnabled override writes to buttonText and would
        // fail on a null field before inflation.
        setEnabled(true);
    }


    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout's children to this RelativeLayout and
        // returns this view, so contentView is the button itself.
        contentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayout("m4399_ope_common_sure_button"), this);
        mProgressBar = (ProgressBar) contentView.findViewById(ResourceUtils.getId("button_loading"));
        buttonText = (TextView) contentView.findViewById(ResourceUtils.getId("button_tv"));
    }

    public void showLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        buttonText.setVisibility(View.GONE);
    }

    public void showMessage(String msg) {
        mProgressBar.setVisibility(View.GONE);
        buttonText.setVisibility(View.VISIBLE);
        buttonText.setText(msg);
    }

    /**
     * Unlike showMessage, this restores the label without changing its text.
     */
    public void showButtonText() {
        mProgressBar.setVisibility(View.GONE);
        buttonText.setVisibility(View.VISIBLE);
    }

    public void setTextColor(int color) {
        // Takes a color resource id and resolves it; passing an ARGB value would be looked up as
        // an id.
        buttonText.setTextColor(getContext().getResources().getColor(color));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setTextColor(ResourceUtils.getColor("m4399_ope_bind_white")); //设置按钮文字颜色
            setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_bind_button_now_bg"));  //重新设置按钮背景
        } else {
            setTextColor(ResourceUtils.getColor("m4399_ope_sure_ban_txt"));
            setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_sure_ban_bg"));
        }
    }
}
