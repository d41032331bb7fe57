/*
 * Shows the player's coupons, merging those held by the SDK's DelayCouponManager with those loaded
 * through CouponModel. It lets the user claim unclaimed ones and updates countdowns pushed by the
 * manager. onCreateView builds the view, initViews runs, initData registers this fragment as the
 * manager's observer and loads or shows the coupons, and then listeners are bound. loadCoupons
 * rebuilds the list on each successful load and hands it to the base class's refreshCouponState.
 * update() applies remaining-seconds values to matching coupons, and onDestroy removes the
 * observer registration made in initData.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.control.delaycoupon.DelayCouponManager;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.ConfigGuard;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.operate.ui.widget.CouponAdapter;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Coupon fragment.
 *
 */
public class CouponListFragment extends CouponBaseFragment implements Observer {
    /**
     * Built in initData over the current coupons list; refreshList calls setItems because
     * loadCoupons may replace that list with a new object.
     */
    private CouponAdapter couponAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When checkSdkNotReady returns true, the base onCreateView result is returned and no layout,
        // data or listeners are set up here.
        if (ConfigGuard.checkSdkNotReady(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Order matters: initViews fills the view fields, initData needs couponListView for the
        // adapter, and listeners are bound last.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_fragment"), container, false);
        super.initViews(rootView);
        initData();
        bindListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void bindListeners() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the load as user-triggered so a successful result shows the "updated"
                // toast; nothing here resets it to false.
                refreshing = true;
                loadCoupons();
            }
        });
        leftNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                back();
            }
        });
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });
        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });

        bindListItems();
    }

    @Override
    protected void bindListItems() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The position indexes the current coupons list, the same list last handed to the
                // adapter.
                final Coupon coupon = coupons.get(position);
                // A visible mask routes the tap to claiming. For other coupons the checks run in
                // order: selected, then game key mismatch, then expiry, and only the first match
                // shows a toast. For example, an expired coupon for another game reports the game
                // mismatch.
                View maskView = view.findViewById(ResourceUtils.getId("coupon_get_mask"));
                if (maskView != null
                        && maskView.getVisibility() == View.VISIBLE) {// 未领取
                    receiveCoupon(view, position);
                } else {
                    if (coupon.isSelected()) {
                        ToastUtils
                                .show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_normal"));
                    } else if (!coupon.getGameKey().equals(
                            getOperateInstance().getGameInfo().getGameKey())) {
                        ToastUtils.show(getActivity(),
                                ResourceUtils.getString("m4399_ope_coupon_game_diff"));
                    } else if (coupon.isExpired()) {
                        ToastUtils
                                .show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_overdue"));
                    } else {
                        coupon.isLocked();
                    }
                }
            }
        });
    }

    /**
     * Disables the tapped row view to block repeated taps while the request is pending.
     */
    private void receiveCoupon(View clickView, final int position) {
        clickView.setEnabled(false);
        getCouponManager().delayCoupon(coupons.get(position).getSerial(),
                new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // The server message is toasted for every result. Success removes the
                        // coupon from the manager by serial and marks it received and just
                        // received. Code 10709 only marks it received, and any other failure
                        // changes nothing.
                        ToastUtils
                                .show(getActivity(), result.getMessage());
                        if (result.isSuccess()) {
                            // The position was captured at tap time and is used again to index
                            // coupons when the callback runs.
                            getCouponManager().removeCoupon(coupons.get(position).getSerial());
                            coupons.get(position).setJustReceived(true);
                            coupons.get(position).setReceived(true);
                            couponAdapter.notifyDataSetChanged();
                        } else if (result.getCode() == 10709) {
                            coupons.get(position).setReceived(true);
                            couponAdapter.notifyDataSetChanged();
                        }
                    }

                });
    }

    @Override
    protected void loadCoupons() {
        // Keeps the animation's end state on the update icon until the result arrives and
        // clearAnimation stops it.
        loadingAnim.setFillAfter(true);
        updateImage.startAnimation(loadingAnim);
        couponModel.load(new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        updateImage.clearAnimation();
                        if (result.isSuccess()) {
                            // If the manager holds coupons, a new list takes its coupons first,
                            // then the model's; for example, 2 plus 5 gives 7, with the manager's
                            // at indexes 0 and 1. The manager is then asked to fetch again, and
                            // that result is only logged.
                            if (getCouponManager().getCoupons().size() > 0) {
                                coupons = new ArrayList<>();
                                coupons.addAll(
                                        getCouponManager().getCoupons());
                                coupons.addAll(couponModel.getCoupons());

                                SdkEnvironment.getInstance().getControlHelper().fetchCoupons(new ResultCallback() {
                                    @Override
                                    public void onResult(ApiResult result) {
                                        Logger.debug("CouponListFragment request delay coupon finished");
                                    }
                                });
                            } else {
                                // Without manager coupons, the model's list is used directly
                                // rather than copied.
                                coupons = couponModel.getCoupons();
                            }
                            // Switches between the list and the empty placeholder, pushing the new
                            // list to the adapter when it is non-empty.
                            refreshCouponState();
                            if (refreshing) {
                                ToastUtils
                                        .show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
                            }
                        } else {
                            ToastUtils
                                    .show(getActivity(), result.getMessage());
                            // On failure the server message is toasted and the error placeholder
                            // replaces the list.
                            showNetworkFailure();
                        }
                    }
                },
                new CouponModel.AmountChecker() {

                    // Returns true for every pair of game keys.
                    @Override
                    public boolean check(int gameKey, int couponGameKey) {
                        return true;
                    }
                });
    }

    @Override
    protected void refreshList() {
        couponAdapter.setItems(coupons);
    }

    @Override
    protected void back() {
        // With a single fragment in the manager, the whole activity is closed; otherwise only the
        // top back-stack entry is popped.
        FragmentManager fragmentManager = getActivity()
                .getSupportFragmentManager();// 得到fragment管理器
        if (fragmentManager.getFragments().size() == 1) {
            getActivity().finish();
        } else {
            // 出栈一个fragment(fragment)
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void initData() {
        // Registers for countdown updates; onDestroy must keep the matching deleteObserver call.
        getCouponManager().addObserver(this);
        // An existing model is kept, for example when the view is recreated on the same fragment
        // instance.
        if (couponModel == null) {
            couponModel = new CouponModel();
        }
        couponAdapter = new CouponAdapter(getActivity(), coupons);
        couponListView.setAdapter(couponAdapter);
        // Coupons already held from an earlier view are shown directly without a network load.
        if (coupons.size() > 0) {
            refreshCouponState();
        } else {
            loadCoupons();
        }
    }

    @Override
    public void onDestroy() {
        getCouponManager().deleteObserver(this);
        super.onDestroy();
    }

    private DelayCouponManager getCouponManager() {
        // The SDK control helper is used as the DelayCouponManager for claiming, removing,
        // fetching and observing coupons.
        return SdkEnvironment.getInstance().getControlHelper();
    }

    private SdkEnvironment getOperateInstance() {
        return SdkEnvironment.getInstance();
    }

    private String getUid() {
        return getOperateInstance().getUserInfo().getUid();
    }

    /**
     * The notification argument is a JSONObject keyed by uid, "-" and coupon serial; for example,
     * uid "u1" and serial "s9" give "u1-s9", whose value is cast to Integer as the remaining
     * seconds. The adapter is refreshed once, and only if at least one coupon matched.
     */
    @Override
    public void update(Observable o, Object arg) {
        Logger.info(arg.toString());
        boolean isUIUpdate = false;
        JSONObject jsonObject = (JSONObject) arg;
        if (jsonObject == null) {
            return;
        }
        Object timeObject = null;
        for (Coupon coupon : coupons) {
            timeObject = jsonObject.opt(getUid() + "-"
                    + coupon.getSerial());
            if (timeObject != null) {
                coupon.setRemainSeconds((Integer) timeObject);
                isUIUpdate = true;
            }
        }
        if (isUIUpdate) {
            couponAdapter.notifyDataSetChanged();
        }
    }
}
