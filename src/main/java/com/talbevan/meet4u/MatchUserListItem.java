/*
 * init looks up the six child views once, and bind then fills them from an EncounterMatch each
 * time the row is reused. Name, location, status and photo count are set on both branches, so a
 * row reused from an opened match shows none of that user's details when bound to a hidden one.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.EncounterMatch;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

/**
 * Row of the matches list (match_user_list_item). An opened match shows its user; a hidden one
 * (no user yet) shows only the gender avatar and the offer to open it. init must run before bind.
 */
public class MatchUserListItem extends RelativeLayout implements ItemView<EncounterMatch> {

    private ImageView avatarView;
    private ImageView statusView;
    private TextView nameView;
    private TextView locationView;
    private TextView photoCountView;
    private TextView whenView;

    public MatchUserListItem(Context context) {
        super(context);
    }

    public MatchUserListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchUserListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        avatarView = ViewFinder.find(this, R.id.avatar);
        statusView = ViewFinder.find(this, R.id.status);
        nameView = ViewFinder.find(this, R.id.name);
        locationView = ViewFinder.find(this, R.id.location);
        photoCountView = ViewFinder.find(this, R.id.num_photos);
        whenView = ViewFinder.find(this, R.id.when);
    }

    @Override
    public void bind(EncounterMatch match, int position) {
        Profile user = match.getUser();
        // Stores the row position on the avatar view, so it can be read back from that view later.
        avatarView.setTag(R.id.position_tag, position);
        // Runs first so a hidden match shows the gender image; for an opened match, loadImage then
        // sets the user's picture.
        if (match.getGender() != null) {
            match.getGender().setSmallImage(avatarView);
        }
        if (user != null) {
            UiUtils.loadImage(avatarView, user.getAvatarUrl(), true);
            user.getOnlineStatus().setIcon(statusView);
            // Made visible again because the hidden branch sets it GONE, and rows are reused.
            statusView.setVisibility(View.VISIBLE);
            nameView.setText(user.getNameAndAge());
            locationView.setText(user.getLocation());
            MeetActivity.setCountText(photoCountView, user.getPhotoCount());
        } else {
            statusView.setVisibility(View.GONE);
            nameView.setText(R.string.open_match_title);
            locationView.setText(null);
            // A count of zero hides the label.
            MeetActivity.setCountText(photoCountView, 0);
        }
        // A null date clears the text rather than keeping the old row's value.
        whenView.setText(match.getDate() != null ? MeetApp.getInstance().formatTimeAgo(match.getDate()) : null);
    }
}
