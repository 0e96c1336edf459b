/*
 * Renders one feed entry about another profile. The entry shows a header with avatar, online
 * status, name and distance, plus at most one extra pane chosen by the event type. init must run
 * once before bind, because it looks up the child views and gathers the photo and gift slots from
 * the two panes' children. bind fills the header and hides every optional pane. A chain of checks
 * then picks the first matching event, sets a gender-specific caption and reveals only that
 * event's pane.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;
import com.talbevan.meet4u.server.BuzzNotification;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Gift;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;

import java.util.List;

public class BuzzListItem extends LinearLayout implements ItemView<BuzzNotification>{

    private ImageView avatar;
    private ImageView statusIcon;

    private TextView nameText;
    private TextView distance;
    private TextView infoText;
    private TextView message;

    private LinearLayout photosPane;
    private ImageView[] photoImages;
    private LinearLayout giftsPane;
    private ImageView[] giftImages;

    private LookAtMeItem lookAtMe;

    public BuzzListItem(Context context) {
        super(context);
    }

    public BuzzListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BuzzListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empties and collapses every slot, so slots left over from an earlier bind with more items do
     * not stay visible; bind then re-shows only as many slots as there are items.
     */
    private void clearImages(ImageView[] images){
        for (ImageView imageview : images) {
            imageview.setImageDrawable(null);
            imageview.setVisibility(GONE);            
        }
    }

    @Override
    public void init() {
        avatar = (ImageView) ViewFinder.find(this, R.id.avatar);
        statusIcon = (ImageView) ViewFinder.find(this, R.id.status);
        nameText = (TextView) ViewFinder.find(this, R.id.name);
        infoText = (TextView) ViewFinder.find(this, R.id.info);
        distance = (TextView) ViewFinder.find(this, R.id.distance);
        message = (TextView) ViewFinder.find(this, R.id.message);
        photosPane = (LinearLayout) ViewFinder.find(this, R.id.photos_pane);

        // The slots are the pane's layout children, so its child count caps how many photos can
        // appear, and each child must be an ImageView for the cast to succeed.
        photoImages = new ImageView[photosPane.getChildCount()];
        for (int i = 0; i < photoImages.length; i++) {
            photoImages[i] = (ImageView) photosPane.getChildAt(i);   
        }

        giftsPane = (LinearLayout) ViewFinder.find(this, R.id.gifts_pane);
        giftImages = new ImageView[giftsPane.getChildCount()];
        for (int i = 0; i < giftImages.length; i++) {
            giftImages[i] = (ImageView) giftsPane.getChildAt(i);   
        }

        // The nested look-at-me view needs its own init before the leader case can bind it.
        lookAtMe = (LookAtMeItem) ViewFinder.find(this, R.id.look_at_me);
        lookAtMe.init();
    }

    @Override
    public void bind(BuzzNotification notification, int position) {
        MeetApp app = MeetApp.getInstance();

        Profile profile = notification.getProfile();

        Gender gender = profile.getGender();
        gender.setSmallImage(avatar);

        // Tags the avatar with the row position so code reading R.id.position_tag can tell which
        // row the image belongs to.
        avatar.setTag(R.id.position_tag, position);        
        UiUtils.loadImage(avatar, profile.getAvatarUrl());

        profile.getOnlineStatus().setIcon(statusIcon);

        nameText.setText(profile.getUserName());
        distance.setText(app.formatDistance(profile.getDistance()));

        // Hidden up front because bind can run again on this view; each branch below re-shows only
        // its own pane.
        message.setVisibility(GONE);
        photosPane.setVisibility(GONE);
        giftsPane.setVisibility(GONE);
        lookAtMe.setVisibility(GONE);
        
        // Only the first true check applies, so a notification flagged both as a photo upload and
        // as a gift shows just the photos.
        if (notification.isAddPhoto()) {
            if (gender == Gender.MAN) {
                infoText.setText(R.string.buzz_add_photo_format);
            } else {
                infoText.setText(R.string.buzz_add_photo_format_she);
            }

            clearImages(photoImages);

            List<Image> photos = notification.getPhotos();

            LayoutParams layoutParams = (LayoutParams) photosPane.getLayoutParams();
            // The pane's weight equals the item count, e.g. 3 photos give weight 3, so its share
            // of the parent LinearLayout grows with the number of items.
            layoutParams.weight = photos.size();
            
            // The same index reads both lists, so the notification must carry no more photos than
            // the pane has image children.
            for (int i = 0; i < photos.size(); i++) {
                ImageView imageView = photoImages[i];
                imageView.setVisibility(VISIBLE);
                UiUtils.loadImage(imageView, photos.get(i).getPreviewUrl());
            }

            photosPane.setVisibility(VISIBLE);
        } else if (notification.isSentGift()) {
            if (gender == Gender.MAN) {
                infoText.setText(R.string.buzz_sent_gift_format);
            } else {
                infoText.setText(R.string.buzz_sent_gift_format_she);
            }

            clearImages(giftImages);

            List<Gift> gifts = notification.getGifts();
            
            LayoutParams layoutParams = (LayoutParams) giftsPane.getLayoutParams();
            // Same weighting and slot rule as the photo pane, counted by gifts.
            layoutParams.weight = gifts.size();

            for (int i = 0; i < gifts.size(); i++) {
                ImageView imageView = giftImages[i];
                imageView.setVisibility(VISIBLE);
                UiUtils.loadImage(imageView, gifts.get(i).getImageUrl());                
            }

            giftsPane.setVisibility(VISIBLE);
        } else if (notification.isChangeStatus()) {
            if (gender == Gender.MAN) {
                infoText.setText(R.string.buzz_change_status_format);
            } else {
                infoText.setText(R.string.buzz_change_status_format_she);
            }

            message.setText(notification.getStatus());
            message.setVisibility(VISIBLE);
        } else if (notification.isRegistration()) {
            if (gender == Gender.MAN) {
                infoText.setText(R.string.buzz_reg_format);
            } else {
                infoText.setText(R.string.buzz_reg_format_she);
            }
        } else if (notification.isLookAtMeLeader()) {
            if (gender == Gender.MAN) {
                infoText.setText(R.string.buzz_first_at_look_at_me);
            } else {
                infoText.setText(R.string.buzz_first_at_look_at_me_she);
            }
            // The look-at-me view is bound with this item's profile and position.
            lookAtMe.bind(notification.getProfile(), position);
            lookAtMe.setVisibility(VISIBLE);
        }
    }

}
