/*
 * Supplies the rows of a payment list that mixes store subscriptions and point-priced offers for
 * one service type. setItems() must run before the list asks for rows, since it creates the
 * backing list; it filters both inputs by the service id and sorts them together. getView() builds
 * a different layout for each kind of row and tags each button with its item, so the single click
 * listener passed in can tell which item was chosen.
 */
package com.talbevan.meet4u;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<BaseItem> items;
    private final View.OnClickListener clickListener;

    public ProductListAdapter(View.OnClickListener clickListener, LayoutInflater inflater) {
        this.clickListener = clickListener;
        this.inflater = inflater;
    }

    public int getCount() {
        // Throws NullPointerException until setItems() has been called, since items is only
        // created there.
        return items.size();
    }

    public Object getItem(int position) {
        return getItemAt(position);
    }

    public long getItemId(int position) {
        return getItemAt(position).getItemId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BaseItem item = getItemAt(position);
        View v;

        Resources resources = parent.getContext().getResources();

        // Products get the three-field subscription layout; every other BaseItem gets a single
        // button whose text holds the whole offer.
        if (item instanceof Product) {
            Product product = (Product) item;
            // convertView is never reused; each call inflates a new row.
            v = inflater.inflate(R.layout.subscription_item, null);
            TextView duration = (TextView) v.findViewById(R.id.duration);
            duration.setText(MeetApp.getInstance().formatUnit(product.getDurationUnits(), product.getDuration()));
            TextView price = (TextView) v.findViewById(R.id.price);
            price.setText(resources.getString(R.string.subscr_cost_format, product.getCost()));
            TextView cost = (TextView) v.findViewById(R.id.cost_per_day);
            cost.setText(product.getCostPerDay());
            View btn = v.findViewById(R.id.button);
            // The tag carries the item to the shared click listener, which branches on whether it
            // is a Product.
            btn.setTag(item);
            btn.setOnClickListener(clickListener);
        } else {
            v = inflater.inflate(R.layout.payment_item, null);
            String type = item.getDurationUnits();
            String title;
            // Point packs get a title with only the amount. Other types also show their formatted
            // duration.
            if ("point".equals(type)) {
                title = resources.getString(R.string.point_price_item, item.getCostInPoints());
            } else {
                title = resources.getString(R.string.price_item, MeetApp.getInstance().formatUnit(type, item.getDuration()),
                        item.getCostInPoints());
            }
            Button button = ((Button) v.findViewById(R.id.button));
            button.setText(title);
            button.setTag(item);
            button.setOnClickListener(clickListener);
        }

        return v;
    }

    public BaseItem getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(List<BaseItem> baseItems, List<Product> subscriptions, ServiceType serviceType) {
        items = new ArrayList<BaseItem>();
        String serviceId = serviceType.getServiceId();
        if (baseItems != null) {
            for (BaseItem baseItem : baseItems) {
                // Matching ignores case: an item whose service name is viewguests still belongs to
                // VIEW_GUESTS, whose id is ViewGuests. Null lists are simply skipped.
                if (serviceId.equalsIgnoreCase(baseItem.getServiceName())) {
                    items.add(baseItem);
                }
            }
        }
        if (subscriptions != null) {
            for (Product product : subscriptions) {
                if (serviceId.equalsIgnoreCase(product.getServiceName())) {
                    items.add(product);
                }
            }
        }
        // Both kinds are ordered together by BaseItem's own ordering, so subscriptions may end up
        // interleaved with point offers.
        Collections.sort(items);
    }
}
