/*
 * A list row bound to a Profile through the ItemView contract. init finds the six child views
 * once, and bind fills them for each profile, so init must run before bind.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

public class UserListItem extends RelativeLayout implements ItemView<Profile> {


    private ImageView avatarView;
    private ImageView statusView;
    private TextView nameView;
    private TextView locationView;
    private TextView photoCountView;
    private TextView vipView;

    @Override
    public void init() {
        avatarView = (ImageView) ViewFinder.find(this, R.id.avatar);
        statusView = (ImageView) ViewFinder.find(this, R.id.status);
        vipView = (TextView) ViewFinder.find(this, R.id.vip);
        nameView = (TextView) ViewFinder.find(this, R.id.name);
        locationView = (TextView) ViewFinder.find(this, R.id.location);
        photoCountView = (TextView) ViewFinder.find(this, R.id.num_photos);
    }

    @Override
    public void bind(Profile profile, int position) {
        profile.getGender().setSmallImage(avatarView);
        // The list position is kept on the avatar view under position_tag.
        avatarView.setTag(R.id.position_tag, Integer.valueOf(position));
        // loadImage runs after the gender's small image has been set on the same view.
        UiUtils.loadImage(avatarView, profile.getAvatarUrl(), true);
        // Unlike the grid cell, online status goes to its own ImageView rather than onto the name
        // text.
        profile.getOnlineStatus().setIcon(statusView);
        nameView.setText(profile.getUserName());
        locationView.setText(profile.getLocation());
        MeetActivity.setCountText(photoCountView, profile.getPhotoCount());

        // The VIP label follows hasLookAtMeBadge and is hidden otherwise.
        if (profile.hasLookAtMeBadge()) {
            vipView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.GONE);
        }
    }

    public UserListItem(Context context) {
        super(context);
    }

    public UserListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
