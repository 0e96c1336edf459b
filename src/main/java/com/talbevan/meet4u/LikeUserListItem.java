/*
 * Displays one row for a Visit: the profile's avatar, online status, name, location, photo count,
 * and how long ago the visit happened. bind overwrites all six views on every reuse, so nothing
 * from the previous item remains.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.Visit;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

/**
 * Row view for one Visit. init must run before bind.
 */
public class LikeUserListItem extends RelativeLayout implements ItemView<Visit> {

    private ImageView avatarView;
    private ImageView statusView;
    private TextView nameView;
    private TextView locationView;
    private TextView photosCountView;
    private TextView likeDateView;

    public LikeUserListItem(final Context context) {
        super(context);
    }

    public LikeUserListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LikeUserListItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        avatarView = (ImageView) ViewFinder.find(this, R.id.avatar);
        statusView = (ImageView) ViewFinder.find(this, R.id.status);
        nameView = (TextView) ViewFinder.find(this, R.id.name);
        locationView = (TextView) ViewFinder.find(this, R.id.location);
        photosCountView = (TextView) ViewFinder.find(this, R.id.num_photos);
        likeDateView = (TextView) ViewFinder.find(this, R.id.like_date);
    }

    @Override
    public void bind(final Visit item, final int position) {
        final MeetApp app = MeetApp.getInstance();
        final Profile profile = item.getProfile();

        profile.getGender().setSmallImage(avatarView);
        // The position tag lets LoadingGridFragment.onClick map a click on the avatar back to this
        // row's item.
        avatarView.setTag(R.id.position_tag, position);

        profile.getOnlineStatus().setIcon(statusView);
        UiUtils.loadImage(avatarView, profile.getAvatarUrl());

        nameView.setText(profile.getUserName());
        locationView.setText(profile.getLocation());
        MeetActivity.setCountText(photosCountView, profile.getPhotoCount());

        // The date line is always filled and never hidden or null-checked here.
        likeDateView.setText(app.formatTimeAgo(item.getDate()));
    }
}
