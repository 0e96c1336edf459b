/*
 * Row view for a received gift. init must run once to find the child views, and then bind fills
 * them with the sender's avatar and name, the gift image and a gender-specific message for each
 * gift.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.Gift;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

public class GiftListItem extends RelativeLayout implements ItemView<Gift> {
  private ImageView avatar;
  private TextView name;
  private TextView message;
  private ImageView giftImage;

  public GiftListItem(Context context) {
    super(context);
  }

  public GiftListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GiftListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void init() {
    avatar = ViewFinder.find(this, R.id.avatar);
    name = ViewFinder.find(this, R.id.name);
    message = ViewFinder.find(this, R.id.message);
    giftImage = ViewFinder.find(this, R.id.gift);
  }

  @Override
  public void bind(Gift gift, int position) {
    Profile contact = gift.getProfile();
    avatar.setTag(R.id.position_tag, position);
    contact.getGender().setSmallImage(avatar);
    UiUtils.loadImage(avatar, contact.getAvatarUrl());


    giftImage.setTag(R.id.position_tag, position);
    // The gift image is cleared first, so a reused row shows no earlier gift while the new image
    // loads.
    giftImage.setImageDrawable(null);
    UiUtils.loadImage(giftImage, gift.getImageUrl(), true);

    name.setText(gift.getProfile().getUserName());

    // The message depends on the sender: one string when isMan is true, and another in every other
    // case.
    if (contact.isMan()) {
      message.setText(R.string.gift_format);
    } else {
      message.setText(R.string.gift_format_she);
    }

  }
}
