/*
 * Settings-style row inflated from a layout with a title, an optional right-hand text and an arrow
 * icon. Both constructors inflate it into this LinearLayout and keep the three child views. The
 * setters update those views: setting right text also makes it visible, and hideArrow hides the
 * arrow.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 个人中心通用选择样式
 * */
public class UserCenterItemView extends LinearLayout{

    private TextView titleView;
    private TextView rightContentView;
    private ImageView arrowView;

    public UserCenterItemView(Context context) {
        super(context);
        initView(context);
    }

    public UserCenterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the children directly to this LinearLayout, so root
        // is this view.
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayout("m4399_ope_view_usercenter_custom_item"), this);
        titleView = root.findViewById(ResourceUtils.getId("usercenter_action_item_title"));
        rightContentView = root.findViewById(ResourceUtils.getId("usercenter_action_item_right_content"));
        arrowView = root.findViewById(ResourceUtils.getId("usercenter_action_item_arrow"));

    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setRightText(String rightStr){
        rightContentView.setText(rightStr);
        // Visibility is forced on each call, so right text appears once either setter runs.
        rightContentView.setVisibility(VISIBLE);
    }

    /**
     *
     * @param rightStr 设置右边文字
     * @param textColor 颜色
     */
    public void setRightTextWithColor(String rightStr, int textColor){
        // The color goes straight to setTextColor, so it must be an ARGB value, not a resource id.
        rightContentView.setTextColor(textColor);
        rightContentView.setText(rightStr);
        rightContentView.setVisibility(VISIBLE);
    }

    public void hideArrow(){
        // INVISIBLE keeps the arrow's space, so the right-hand text does not shift as it would
        // with GONE.
        arrowView.setVisibility(INVISIBLE);
    }
}
