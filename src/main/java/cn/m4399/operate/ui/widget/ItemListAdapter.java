/*
 * Base list adapter over a list of ListItem subtypes. It reports the count to the list view and
 * gives subclasses helpers to fetch a typed item, inflate a layout and find child views by
 * resource name through ResourceUtils. getView returns the passed-in view unchanged, so any row
 * content comes from an override.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.operate.model.ListItem;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class ItemListAdapter extends BaseAdapter {
    protected Context mContext;
    protected List<? extends ListItem> items;

    public ItemListAdapter(Context context, List<? extends  ListItem> items) {
        mContext = context;
        this.items = items;
    }

    /**
     * Swapping the list calls notifyDataSetChanged so the attached list view asks for getCount
     * again and redraws; passing null shows an empty list.
     */
    public void setItems(List<? extends ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return view;
    }

    protected <T extends View> T findChildView(View contentView, String viewId) {
        return contentView.findViewById(ResourceUtils.getId(viewId));
    }

    /**
     * The caller picks T, so a mismatch with the stored element type fails with ClassCastException
     * at the caller's assignment, not inside this method.
     */
    @SuppressWarnings("unchecked")
    protected <T extends ListItem> T getItemAt(int i) {
        return (T) items.get(i);
    }

    /**
     * Inflates with a null parent, so the layout parameters of the XML root are not applied
     * against any container.
     */
    protected View inflateLayout(String layoutId) {
        return LayoutInflater.from(mContext).inflate(ResourceUtils.getLayout(layoutId), null);
    }
}
