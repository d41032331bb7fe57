/*
 * Inflates the shared navigation bar layout into itself and keeps references to its title, left
 * and right groups, logo, back image and back-to-game button. The only change made here is to the
 * title, through setTitle; rightGroup, titleView and backToGameButton are package-private, so
 * other classes in this package can reach them directly.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 公用导航栏
 **/
public class NavigationBarView extends LinearLayout {

    LinearLayout rightGroup = null;
    TextView titleView = null;
    /** 返回游戏按钮 */
    Button backToGameButton = null;
    private ImageView logoView;
    private ImageView backView;
    private LinearLayout leftGroup;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        // With this passed as root, the layout is attached and the returned view is the bar
        // itself, so the lookups below search its new children.
        View layoutView = LayoutInflater.from(context).inflate(ResourceUtils.getLayout("m4399_ope_view_navigation_bar"), this);
        rightGroup = (LinearLayout) layoutView.findViewById(ResourceUtils.getId("navigation_right_view_group"));
        titleView = (TextView) layoutView.findViewById(ResourceUtils.getId("navigation_title"));
        backToGameButton = (Button) layoutView.findViewById(ResourceUtils.getId("back_to_game"));
        logoView = (ImageView) layoutView.findViewById(ResourceUtils.getId("navigation_logo"));
        backView = (ImageView) layoutView.findViewById(ResourceUtils.getId("navigation_back"));
        leftGroup = (LinearLayout) layoutView.findViewById(ResourceUtils.getId("navigation_left"));

    }

    /**
     * titleView is null only if the inflated layout has no navigation_title view, and the call is
     * then ignored.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

}
