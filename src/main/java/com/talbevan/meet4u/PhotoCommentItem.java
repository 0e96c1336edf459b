/*
 * Renders one photo comment as a chat-style row: comments by the photo's owner sit on the right in
 * a blue bubble, and everyone else's sit on the left in a white one. init must run before bind to
 * look up the child views. setUser and setPhotoOwner must be called before bind, because bind
 * dereferences both profiles. The remove button is shown only to the comment's author or the
 * photo's owner, and it is exposed through getRemoveButton.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.Comment;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

import java.util.Date;

public class PhotoCommentItem extends RelativeLayout implements ItemView<Comment> {


    public PhotoCommentItem(Context context) {
        super(context);
    }

    public PhotoCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoCommentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The viewing user, compared by id with the author and the owner to decide whether removal is
     * offered.
     */
    private Profile user;
    private Profile photoOwner;
    private TextView nameView;
    private TextView timeView;
    private TextView textView;
    private LinearLayout container;
    private Button removeButton;
    private ImageView avatarRight;
    private ImageView avatarLeft;

    public Button getRemoveButton() {
        return removeButton;
    }

    @Override
    public void init() {
        avatarLeft = (ImageView) ViewFinder.find(this, R.id.avatar_left);
        avatarRight = (ImageView) ViewFinder.find(this, R.id.avatar_right);
        container = (LinearLayout) ViewFinder.find(this, R.id.container);
        nameView = (TextView) ViewFinder.find(container, R.id.name);
        textView = (TextView) ViewFinder.find(container, R.id.text);
        timeView = (TextView) ViewFinder.find(container, R.id.when);
        removeButton = (Button) ViewFinder.find(container, R.id.remove);
    }

    @Override
    public void bind(Comment item, int position) {
        Profile author = item.getUser();
        ImageView avatarHolder;
        // Author and owner are matched by profile id, so the side depends only on whether the ids
        // are equal.
        if (author.getProfileId() == photoOwner.getProfileId()) {
            avatarLeft.setVisibility(GONE);
            avatarRight.setVisibility(VISIBLE);
            avatarHolder = avatarRight;
            container.setGravity(Gravity.RIGHT);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.blue_shape);
        }else{
            avatarLeft.setVisibility(VISIBLE);
            avatarRight.setVisibility(GONE);
            avatarHolder = avatarLeft;
            container.setGravity(Gravity.LEFT);
            textView.setTextColor(0xff262626);
            textView.setBackgroundResource(R.drawable.white_shape);
        }
        Gender authorGender = author.getGender();
        // The gender image is set on the chosen avatar view before the author's avatar URL is
        // loaded into it, and the row position is stored as a tag on that view.
        authorGender.setSmallImage(avatarHolder);
        avatarHolder.setTag(R.id.position_tag, position);
        UiUtils.loadImage(avatarHolder, author.getAvatarUrl());
        nameView.setText(author.getUserName());

        // Either the comment's author or the photo's owner may remove a comment; every other
        // viewer sees no button.
        if (author.getProfileId() == user.getProfileId() || photoOwner.getProfileId() == user.getProfileId()) {
            removeButton.setVisibility(VISIBLE);
        } else {
            removeButton.setVisibility(GONE);
        }

        Date date = item.getTime();
        String time;
        // A comment with no time shows the "sending" string in place of a relative time.
        if (date != null) {
            time = MeetApp.getInstance().formatTimeAgo(date);
        } else {
            time = getResources().getString(R.string.sending);
        }
        textView.setText(item.getText());
        timeView.setText(time);
    }

    public void setPhotoOwner(Profile photoOwner) {
        this.photoOwner = photoOwner;
    }

    public void setUser(Profile user) {
        this.user = user;
    }
}
