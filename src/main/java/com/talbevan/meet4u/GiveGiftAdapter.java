/*
 * Fills a grid of gifts that can be given, using items from a paged loader. getCellView inflates a
 * give_gift_item cell only when there is no view to reuse, then binds it to the item at that
 * position. The nested cell shows the gift's large image and its price in points, or a free label,
 * and keeps itself square.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.list.GridAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.response.GiftItem;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

public class GiveGiftAdapter extends GridAdapter<GiftItem> {

  public GiveGiftAdapter(PagedAdapterLoader<GiftItem> loader) {
    super(loader, 3, true);
  }

  @Override
  public View getCellView(int position, View convertView, ViewGroup parent, int column) {
    GiftItem gift = getItem(position);
    // The root of give_gift_item must implement ItemView. init runs only on a fresh inflate,
    // and recycled views keep their lookups.
    ItemView<GiftItem> view = (ItemView<GiftItem>) convertView;

    if (view == null) {
      // The inflated root is cast to ItemView, so a layout whose root does not implement it fails
      // here.
      view = (ItemView<GiftItem>) inflater.inflate(R.layout.give_gift_item, parent, false);
      view.init();
    }

    view.bind(gift, position);

    return (View) view;
  }

  public static class GiveGiftListItem extends FrameLayout implements ItemView<GiftItem> {
    private ImageView giftIcon;
    private TextView priceView;

    public GiveGiftListItem(Context context) {
      super(context);
    }

    public GiveGiftListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public GiveGiftListItem(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    @Override
    public void init() {
      giftIcon = ViewFinder.find(this, R.id.gift_icon);
      priceView = ViewFinder.find(this, R.id.price);
    }

    @Override
    public void bind(GiftItem gift, int position) {
      Resources resources = getResources();

      giftIcon.setTag(R.id.position_tag, position);
      UiUtils.loadImage(giftIcon, gift.getLargeUrl(), true);

      int price = gift.getCostInPoints();
      // Example: a cost of 25 shows "25", while a cost of 0 or less shows the free_gift string.
      String priceLabel = price > 0 ? Integer.toString(price) : resources.getString(R.string.free_gift);

      priceView.setText(priceLabel);
    }

    // Square cell: the width spec is used for the height too
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
  }
}
