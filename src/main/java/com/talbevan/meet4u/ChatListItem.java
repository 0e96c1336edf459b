/*
 * Row view for a conversation list showing a contact's avatar, an unread-message badge, the name
 * and, when the contact is not online, a gender-specific last-visit text. Each constructor applies
 * the theme's activated-state background on API 11 and newer. init looks up the child views once,
 * and bind fills them for one profile, hiding the badge and the last-visit line when they have
 * nothing to show.
 */
package com.talbevan.meet4u;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;
import com.talbevan.meet4u.server.OnlineStatus;
import com.talbevan.meet4u.server.Profile;

import java.util.Date;

public class ChatListItem extends RelativeLayout implements ItemView<Profile>{

    private ImageView avatarView;
    private TextView unreadText;
    private TextView nameText;
    private TextView lastVisitText;

    public ChatListItem(Context context) {
        super(context);
        applyActivatedBackground();
    }

    public ChatListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyActivatedBackground();
    }

    public ChatListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyActivatedBackground();
    }
    
    /**
     * Resolves one attribute through obtainStyledAttributes and returns the resource id it holds,
     * or 0 when none is set; the TypedArray is recycled before returning, as the API requires.
     */
    private int resolveThemeResource(int attr) {
        TypedValue outValue = new TypedValue();
        int[] attrArray = {attr};
        TypedArray ta = getContext().obtainStyledAttributes(outValue.resourceId, attrArray);
        int result = ta.getResourceId(0, 0);
        ta.recycle();
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyActivatedBackground() {
        // Older platforms lack activatedBackgroundIndicator, so they keep the layout's own
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int bgColor = resolveThemeResource(android.R.attr.activatedBackgroundIndicator);
            this.setBackgroundResource(bgColor);
        }
    }

    @Override
    public void init() {
        avatarView = (ImageView) ViewFinder.find(this, R.id.avatar);
        unreadText = (TextView) ViewFinder.find(this, R.id.unread_msgs);
        nameText = (TextView) ViewFinder.find(this, R.id.name);
        lastVisitText = (TextView) findViewById(R.id.last_visit);
    }

    @Override
    public void bind(Profile profile, int position) {
        MeetApp app = MeetApp.getInstance();
        Resources res = getResources();

        profile.getGender().setSmallImage(avatarView);
        avatarView.setTag(R.id.position_tag, position);
        
        int totalMessages = profile.getNewMessagesCount();

        // The badge appears only for a positive count, e.g. 3 new messages show "+3"; zero hides
        // it.
        if (totalMessages > 0){
            unreadText.setText("+" + totalMessages);
            unreadText.setVisibility(VISIBLE);
        } else {
            unreadText.setVisibility(GONE);
        }

        String avatarUrl = profile.getAvatarUrl();
        UiUtils.loadImage(avatarView, avatarUrl);

        nameText.setText(profile.getUserName());

        // The line is shown only for a profile that is not online and has a date; both other paths
        // hide it, so no text from an earlier bind lingers.
        if (profile.getOnlineStatus() != OnlineStatus.ONLINE) {
            Date lastVisit = profile.getLastVisit();
            if (lastVisit != null) {
                // isMan chooses between two format strings, and both are filled with the same
                // relative-time text.
                if (profile.isMan()) {
                    lastVisitText.setText(res.getString(R.string.last_visit, app.formatTimeAgo(lastVisit)));
                } else {
                    lastVisitText.setText(res.getString(R.string.last_visit_she, app.formatTimeAgo(lastVisit)));
                }
                lastVisitText.setVisibility(VISIBLE);
            } else {
                lastVisitText.setVisibility(GONE);
            }
        } else {
            lastVisitText.setVisibility(GONE);
        }
    }
}
