/*
 * Abstract adapter over a list of Coupon objects: setItems swaps the list and redraws, getCount
 * reports its size, and getItem returns the position itself rather than the coupon.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.recharge.model.Coupon;

abstract public class ModelListAdapter extends BaseAdapter {
    protected List<Coupon> items;
    protected Context mContext;

    public void setItems(List<Coupon> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // No constructor sets items, so setItems must run before the list view asks for the count.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return view;
    }

}
