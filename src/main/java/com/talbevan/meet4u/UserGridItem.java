/*
 * A square grid cell bound to a Profile through the ItemView contract. init looks up the child
 * views once, and bind fills them for each profile, so init must run before bind.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

public class UserGridItem extends FrameLayout implements ItemView<Profile> {
    private ImageView avatarView;
    private TextView nameView;
    private TextView vipView;
    private TextView photoCountView;

    public UserGridItem(Context context) {
        super(context);
    }

    public UserGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        avatarView = (ImageView) ViewFinder.find(this, R.id.avatar);
        nameView = (TextView) ViewFinder.find(this, R.id.name);
        photoCountView = (TextView) ViewFinder.find(this, R.id.num_photos);
        vipView = (TextView) ViewFinder.find(this, R.id.vip);
    }

    @Override
    public void bind(Profile profile, int position) {
        // The list position is kept on the avatar view under position_tag.
        avatarView.setTag(R.id.position_tag, Integer.valueOf(position));
        // The gender's small image is set before loadImage runs on the same view with the avatar
        // URL.
        profile.getGender().setSmallImage(avatarView);
        UiUtils.loadImage(avatarView, profile.getAvatarUrl(), true);
        nameView.setText(profile.getUserName());
        // Online status is shown as a compound icon on the name text.
        profile.getOnlineStatus().setCompoundIcon(nameView);
        int photoCount = profile.getPhotoCount();
        // A count of zero or less hides the label; for example, 3 shows "3" and 0 hides it.
        if (photoCount > 0) {
            photoCountView.setText(Integer.toString(photoCount));
            photoCountView.setVisibility(View.VISIBLE);
        } else {
            photoCountView.setVisibility(View.GONE);
        }
        // The VIP label follows hasLookAtMeBadge and is hidden otherwise.
        if (profile.hasLookAtMeBadge()) {
            vipView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.GONE);
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the item square: the height follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
