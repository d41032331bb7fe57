package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

/**
 * Rows of the coupon page. A delay coupon whose countdown has ended and that is not received yet
 * shows the "get" mask.
 */
public class CouponAdapter extends ModelListAdapter {

    public CouponAdapter(Context context, List<Coupon> coupons) {
        mContext = context;
        items = coupons;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so every text and the mask's visibility are set on each call and no
        // old row's values remain.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_item"), viewGroup, false);
        }
        Coupon coupon = items.get(i);
        setText(view, "coupon_amount", String.format(ResourceUtils.getString("m4399_ope_coupon_amount"), coupon.getAmount()));
        setText(view, "coupon_game_name", coupon.getGameName());
        setText(view, "coupon_expire", String.format(ResourceUtils.getString("m4399_ope_coupon_expire"), coupon.getExpireDate()));
        // A limit of zero or less shows an empty limit line.
        setText(view, "coupon_limit", coupon.getLimit() > 0
                ? String.format(ResourceUtils.getString("m4399_ope_coupon_limit"), coupon.getLimit()) : "");
        // First match wins: just received, then received, then a running countdown shows the
        // condition; otherwise the state is blank.
        String state = "";
        if (coupon.isJustReceived()) {
            state = ResourceUtils.getString("m4399_ope_draw_coupon_success");
        } else if (coupon.isReceived()) {
            state = ResourceUtils.getString("m4399_ope_coupon_received");
        } else if (coupon.getRemainSeconds() > 0) {
            state = coupon.getCondition();
        }
        setText(view, "coupon_state", state);
        // Only delay coupons get the mask: with delay 60, remain 0 and not received, it shows;
        // with remain 5 it is hidden.
        boolean canGet = coupon.getDelay() > 0 && coupon.getRemainSeconds() <= 0 && !coupon.isReceived();
        view.findViewById(ResourceUtils.getId("coupon_get_mask")).setVisibility(canGet ? View.VISIBLE : View.GONE);
        return view;
    }

    private void setText(View row, String id, String text) {
        ((TextView) row.findViewById(ResourceUtils.getId(id))).setText(text);
    }
}
