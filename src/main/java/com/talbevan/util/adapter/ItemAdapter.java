/*
 * ListView adapter over a list whose row views implement ItemView: getView inflates layoutRes only
 * when no recycled row is offered, calls init on the new row, then binds the item and its position
 * every time a row is shown. The list is kept as given, not copied, so changes to it show after
 * notifyDataSetChanged.
 */
package com.talbevan.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ItemAdapter<I> extends BaseAdapter {
    protected final List<I> items;
    protected final int layoutRes;
    protected final LayoutInflater inflater;

    public ItemAdapter(final List<I> items, final LayoutInflater inflater, final int viewRes){
        this.items = items;
        this.layoutRes = viewRes;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public I getItem(final int position) {
        return items.get(position);
    }

    /**
     * The position doubles as id, so ids follow positions when items move.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final I item = getItem(position);
        ItemView<I> row = (ItemView<I>)convertView;
        if(row == null){
            // The root of layoutRes must implement ItemView, or this cast fails.
            row = (ItemView<I>)inflater.inflate(layoutRes, parent, false);
            row.init();
        }
        row.bind(item, position);
        return (View) row;
    }
}
