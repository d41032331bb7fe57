/*
 * Abstract base for coupon list screens, holding the shared view references, the coupon list, the
 * model and a loading animation. A subclass inflates its own layout and passes it to initViews
 * before any other method here is used. It then implements loading, listener binding and list
 * refresh. refreshCouponState switches between an empty placeholder and the list, calling
 * refreshList only when there are coupons. showNetworkFailure swaps in an error placeholder, and
 * showHowToGet opens a hint dialog only when the network is available.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.widget.ListView4ScrollView;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.utils.common.ClipboardUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupon fragment.
 *
 */
public abstract class CouponBaseFragment extends Fragment {
    protected LinearLayout noUseLayout;
    protected LinearLayout leftNavigation;
    protected ListView4ScrollView couponListView;
    protected LinearLayout noCouponLayout;
    protected LinearLayout moreLayout;
    protected LinearLayout noMoreLayout;
    protected RelativeLayout updateLayout;
    protected ImageView updateImage;
    protected TextView noCouponText;
    protected NestedScrollView scrollView;
    protected ImageView douImage;

    protected CouponModel couponModel;
    /**
     * Starts as an empty list so size checks work before any load; subclasses may replace the
     * reference, so read it fresh rather than caching it.
     */
    protected List<Coupon> coupons = new ArrayList<>();
    /**
     * Reset to false in initViews; subclasses set it on a user-triggered refresh to decide whether
     * a success toast is shown.
     */
    protected boolean refreshing;
    protected Animation loadingAnim;


    /**
     * Adds no layout of its own; a subclass that wants a view must inflate one and call initViews
     * with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Every view field stays null until this runs, so it must precede listener binding and
     * loading. The animation is loaded through getContext(), so the fragment must be attached.
     */
    protected void initViews(View rootView) {
        noUseLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("coupon_no_use_la"));
        leftNavigation = (LinearLayout) rootView
                .findViewById(ResourceUtils.getId("navigation_left"));
        couponListView = (ListView4ScrollView) rootView.findViewById(ResourceUtils.getId("coupon_lv"));
        noCouponLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("coupon_no"));
        moreLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("coupon_more"));
        noMoreLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("coupon_no_more"));
        updateLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("coupon_update"));
        updateImage = (ImageView) rootView.findViewById(ResourceUtils.getId("coupon_update_img"));
        noCouponText = (TextView) rootView.findViewById(ResourceUtils.getId("coupon_no_tv"));
        scrollView = (NestedScrollView) rootView.findViewById(ResourceUtils.getId("coupon_scroll"));
        douImage = (ImageView) rootView.findViewById(ResourceUtils.getId("coupon_dou_img"));
        refreshing = false;
        loadingAnim = AnimationUtils.loadAnimation(getContext(), ResourceUtils.getAnimId("m4399_rec_loading_anim"));
    }

    /**
     * Needs couponModel to be set by the subclass, because the dialog text comes from it; without
     * network only a toast is shown.
     */
    protected void showHowToGet() {
        if (ClipboardUtils.isNetworkAvailable(getActivity())) {
            new CouponHintDialog.Builder(getActivity()).setContent(couponModel.getHowToGetText())
                    .setTitle(ResourceUtils.getString("m4399_ope_coupon_how_to_get")).show();
        } else {
            ToastUtils.show(getActivity(),
                    ResourceUtils.getString("m4399_ope_coupon_network_abnormal"));
        }
    }

    /**
     * Error state: hides the list and the no-more footer and shows the placeholder with failure
     * text and image; moreLayout keeps its current visibility.
     */
    protected void showNetworkFailure() {
        noCouponLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        noCouponText
                .setText(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
        noMoreLayout.setVisibility(View.GONE);
        douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_network_error"));
    }

    protected abstract void bindListeners();

    protected abstract void bindListItems();

    protected abstract void loadCoupons();

    protected abstract void back();

    protected abstract void initData();

    /**
     * For example, 0 coupons hides the "more" entry and the list, and shows the empty image, text
     * and no-more footer. With 3 coupons, the "more" entry and the list are shown and refreshList
     * pushes the items.
     */
    protected void refreshCouponState() {
        if (coupons.size() == 0) {// If list is empty
            moreLayout.setVisibility(View.GONE);
            noCouponLayout.setVisibility(View.VISIBLE);
            noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_no"));
            scrollView.setVisibility(View.GONE);
            douImage.setImageResource(ResourceUtils.getDrawableId("m4399_rec_no_coupon"));
            noMoreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            noCouponLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            refreshList();
        }
    }

    /**
     * Called only from refreshCouponState, and only when the list is non-empty.
     */
    protected abstract void refreshList();
}
