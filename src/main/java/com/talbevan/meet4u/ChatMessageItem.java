/*
 * Row view for one chat message. Incoming messages are drawn as a bubble on the left and outgoing
 * ones on the right. setContact and setUser must be called before bind, because bind reads the
 * contact's name for gift captions and the avatar of whichever side sent the message. init looks
 * up the nested views once. bind resets text, attachment and icons, picks audio, video, wink, gift
 * or plain-message content, then sets the time line, side, colours and avatar. The getters hand
 * the left avatar, read-check views and bubble to callers.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.Video;

import java.io.IOException;
import java.util.Date;

public class ChatMessageItem extends RelativeLayout implements ItemView<ChatMessage>{

    private ImageView avatarLeft;
    private ImageView avatarRight;

    private LinearLayout container;
    private LinearLayout messageBubble;
    private TextView messageText;
    private ImageView attachedImage;
    private ImageView videoIcon;
    private ViewGroup attachedGroup;

    private TextView timeText;

    private Button checkReadButton;
    private TextView checkReadStatus;

    private Profile contact;
    private Profile user;

    private int maxImageWidth;
    private int maxImageHeight;

    public ChatMessageItem(Context context) {
        super(context);
        initImageSizes();
    }

    public ChatMessageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageSizes();
    }

    public ChatMessageItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageSizes();
    }

    /**
     * Pixel bounds obtained from UiUtils.dpToPx for 160 and 120 with this view's resources.
     */
    private void initImageSizes() {
        maxImageWidth = UiUtils.dpToPx(getResources(), 160);        
        maxImageHeight = UiUtils.dpToPx(getResources(), 120);
    }

    public ImageView getAvatarLeft() {
        return avatarLeft;
    }

    public Button getCheckReadButton() {
        return checkReadButton;
    }

    public TextView getCheckReadStatus() {
        return checkReadStatus;
    }

    public ViewGroup getMessageGroup() {
        return messageBubble;
    }

    @Override
    public void init() {
        avatarLeft = (ImageView) ViewFinder.find(this, R.id.avatar_left);
        avatarRight = (ImageView) ViewFinder.find(this, R.id.avatar_right);
        container = (LinearLayout) ViewFinder.find(this, R.id.container);
        // The bubble's children are looked up inside the bubble, and the time, read-check and
        // attachment views inside the container.
        messageBubble = (LinearLayout) ViewFinder.find(container, R.id.message);
        messageText = (TextView) ViewFinder.find(messageBubble, R.id.text);
        attachedImage = (ImageView) ViewFinder.find(messageBubble, R.id.attached);
        videoIcon = (ImageView) ViewFinder.find(messageBubble, R.id.video_icon);
        timeText = (TextView) ViewFinder.find(container, R.id.when);
        checkReadButton = (Button) ViewFinder.find(container, R.id.check_read_btn);
        checkReadStatus = (TextView) ViewFinder.find(container, R.id.check_status);
        attachedGroup = (ViewGroup) ViewFinder.find(container, R.id.attached_group);
    }

    @Override
    public void bind(ChatMessage chatMessage, int position) {
        // Every view a branch below might use is cleared or hidden first, because bind can run
        // again on this view with another message; each branch then turns on only what it needs.
        messageText.setText("");
        messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        messageText.setVisibility(GONE);
        attachedImage.setTag(R.id.position_tag, position);
        attachedImage.setImageDrawable(null);
        attachedImage.setVisibility(GONE);
        videoIcon.setVisibility(GONE);
        attachedGroup.setVisibility(GONE);
    
        // Only the first matching type applies, checked in the order audio, video, wink, gift,
        // then ordinary message.
        if (chatMessage.isAudio()) {
            messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ng_audio_message, 0, 0, 0);
            messageBubble.setGravity(14);
            messageText.setVisibility(VISIBLE);
        } else if (chatMessage.isVideo()){
            //video
            attachedImage.setImageResource(R.drawable.video_icon);
            
            Video video = chatMessage.getVideo();
            if (video != null) {
                UiUtils.loadWithProgress(attachedImage, messageBubble, video.getPreviewUrl());
            }
            attachedImage.setVisibility(VISIBLE);
            videoIcon.setVisibility(VISIBLE);
            attachedGroup.setVisibility(VISIBLE);
        } else if (chatMessage.isWink()){
            messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ng_wink, 0, 0, 0);
            messageBubble.setGravity(14);
            messageText.setVisibility(VISIBLE);
        } else if (chatMessage.isGift()) {
            //gift
            String text;
            // Both captions name the contact, so contact must be set even for outgoing gifts.
            if (chatMessage.isIncome()) {
                text = getResources().getString(R.string.income_chat_gift, contact.getUserName());
            } else {
                text = getResources().getString(R.string.outcome_chat_gift, contact.getUserName());
            }
            messageText.setText(text);
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
            Image image = chatMessage.getImage();
            if (image != null) {
                UiUtils.loadWithProgress(attachedImage, messageBubble, image.getUrl());
            }
            messageText.setVisibility(VISIBLE);
            attachedImage.setVisibility(VISIBLE);
            attachedGroup.setVisibility(VISIBLE);
        } else {
            //message
            String text = chatMessage.getText();
            // Non-empty text goes through SmileyParser to become a Spannable; null or empty text
            // clears the field.
            if (text != null && text.length() > 0) {
                Spannable span = SmileyParser.parse(text, getContext());
                messageText.setText(span);
            } else {
                messageText.setText("");            
            }

            Image image = chatMessage.getImage();
            if (image != null) {
                // Without a local URI the preview is fetched from its URL behind a placeholder
                // icon. With one, the bitmap is loaded from the URI, passing 160 dp converted to
                // pixels. A read failure only prints the stack trace, leaving the slot empty from
                // the reset above.
                Uri imageUri = image.getLocalUri();
                if (imageUri == null) {
                    attachedImage.setImageResource(R.drawable.photo_icon);
                    UiUtils.loadWithProgress(attachedImage, messageBubble, image.getPreviewUrl());
                } else {
                    try {
                        RecyclingBitmapDrawable drawable = RecyclingBitmapDrawable.load(getContext(), 
                                imageUri, UiUtils.dpToPx(getResources(), 160));
                        attachedImage.setImageDrawable(drawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                attachedImage.setVisibility(VISIBLE);
                attachedGroup.setVisibility(VISIBLE);
            } else {
                messageText.setVisibility(VISIBLE);
            }

        }

        // A message without a date shows a not-sent or sending label, chosen by isSendFailed,
        // instead of a relative time.
        Date date = chatMessage.getDate();
        if (date != null) {
            String text = MeetApp.getInstance().formatTimeAgo(date);
            timeText.setText(text);
        } else {
            if (chatMessage.isSendFailed()) {
                timeText.setText(R.string.not_sent);
            } else {
                timeText.setText(R.string.sending);
            }
        }

        // Incoming messages sit on the left with the contact's avatar, and outgoing ones on the
        // right with the user's. Each side has its own bubble shape and text colour.
        if (chatMessage.isIncome()) {
            avatarLeft.setVisibility(VISIBLE);
            avatarRight.setVisibility(GONE);

            container.setGravity(Gravity.LEFT);
            messageBubble.setBackgroundResource(R.drawable.grey_shape);
            messageText.setTextColor(0xFF262626);

            contact.getGender().setSmallImage(avatarLeft);
            UiUtils.loadImage(avatarLeft, contact.getAvatarUrl());
        } else {
            avatarLeft.setVisibility(GONE);
            avatarRight.setVisibility(VISIBLE);

            container.setGravity(Gravity.RIGHT);
            messageBubble.setBackgroundResource(R.drawable.blue_shape);
            messageText.setTextColor(0xFFFFFFFF);

            user.getGender().setSmallImage(avatarRight);
            UiUtils.loadImage(avatarRight, user.getAvatarUrl());
        }

    }

    public void setContact(Profile contact) {
        this.contact = contact;
    }

    public void setUser(Profile user) {
        this.user = user;
    }

}
