/*
 * Displays one guest row. init looks up the child views once. bind fills them from the guest's
 * profile and visit date each time the row is reused for another position. The avatar view carries
 * the row position as a tag, so a click on it can be mapped back to its item.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.Guest;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

import java.util.Date;

/**
 * Row view for one Guest. init must run before bind, because bind uses the fields it fills.
 */
public class GuestListItem extends RelativeLayout implements ItemView<Guest> {

    private ImageView avatarView;
    private ImageView statusView;
    private TextView nameView;
    private TextView locationView;
    private TextView photosCountView;
    private TextView guestedWhenView;

    public GuestListItem(final Context context) {
        super(context);
    }

    public GuestListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GuestListItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        ViewFinder.find(this, R.id.full_avatar);
        avatarView = (ImageView) ViewFinder.find(this, R.id.avatar);
        statusView = (ImageView) ViewFinder.find(this, R.id.status);
        nameView = (TextView) ViewFinder.find(this, R.id.name);
        locationView = (TextView) ViewFinder.find(this, R.id.location);
        photosCountView = (TextView) ViewFinder.find(this, R.id.num_photos);
        guestedWhenView = (TextView) ViewFinder.find(this, R.id.guested_when);
    }

    @Override
    public void bind(final Guest item, final int position) {
        final Profile profile = item.getUser();
        final Resources resources = getResources();

        // The gender-specific small image is set on the avatar before loadImage is asked for the
        // profile's avatar URL on the same view.
        profile.getGender().setSmallImage(avatarView);
        // LoadingGridFragment.onClick reads this tag to turn an avatar click into an item click at
        // this position.
        avatarView.setTag(R.id.position_tag, position);

        profile.getOnlineStatus().setIcon(statusView);

        UiUtils.loadImage(avatarView, profile.getAvatarUrl());

        nameView.setText(profile.getUserName());
        locationView.setText(profile.getLocation());
        MeetActivity.setCountText(photosCountView, profile.getPhotoCount());

        final Date visitDate = item.getDate();
        // Rows are reused, so both branches set the visibility explicitly; otherwise a guest
        // without a date would keep the previous row's date line.
        if (visitDate != null) {
            // The string resource depends on gender: guested_when for a man and guested_when_she
            // otherwise, both filled with the same time-ago text.
            final String date = profile.isMan() ? resources.getString(R.string.guested_when,
                    MeetApp.getInstance().formatTimeAgo(visitDate)) : resources.getString(R.string.guested_when_she,
                    MeetApp.getInstance().formatTimeAgo(visitDate));
            guestedWhenView.setText(date);
            guestedWhenView.setVisibility(VISIBLE);
        } else {
            guestedWhenView.setVisibility(GONE);
        }
    }
}
