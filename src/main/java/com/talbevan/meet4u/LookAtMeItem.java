/*
 * Fills one profile row with an avatar over a gender placeholder, the name with an online-status
 * icon, the photo count, and the rating shown through the points string.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

/**
 * Row view for one profile. init must run before bind.
 */
public class LookAtMeItem extends FrameLayout implements ItemView<Profile> {
    private ImageView avatar;
    private TextView nameText, photosText, pointsText;

    public LookAtMeItem(Context context) {
        super(context);
    }

    public LookAtMeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookAtMeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView getAvatarView() {
        return avatar;
    }

    @Override
    public void init() {
        avatar = (ImageView) ViewFinder.find(this, R.id.avatar);
        nameText = (TextView) ViewFinder.find(this, R.id.name);
        photosText = (TextView) ViewFinder.find(this, R.id.num_photos);
        pointsText = (TextView) ViewFinder.find(this, R.id.bid);
    }

    @Override
    public void bind(Profile item, int position) {
        avatar.setTag(R.id.position_tag, position);
        // The gender placeholder is set before the avatar URL is loaded into the same view.
        item.getGender().setSmallImage(avatar);
        // The first three rows, positions 0 to 2, load the big avatar URL, and later rows load the
        // normal one. For example, position 2 gets the big image and position 3 the normal one.
        String imgUrl = position < 3 ? item.getBigAvatarUrl() : item.getAvatarUrl();
        UiUtils.loadImage(avatar, imgUrl, true);
        nameText.setText(item.getUserName());
        item.getOnlineStatus().setCompoundIcon(nameText);

        photosText.setText(Integer.toString(item.getPhotoCount()));
        // The rating is shown through the same points string that the bid panel uses.
        pointsText.setText(getResources().getString(R.string.points, item.getRating()));
    }
}
