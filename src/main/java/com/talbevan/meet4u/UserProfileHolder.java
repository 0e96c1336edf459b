/*
 * Binds one Profile onto a page layout and exposes its buttons so callers can attach listeners,
 * since the holder adds none itself. Construct it with the root, then call findViews, and only
 * then bind or any setter, because those use the fields that findViews fills. The avatar prefers a
 * cached big image, then a cached small one while the big one loads, and otherwise falls back to a
 * gender placeholder. recycle detaches the avatar drawable and empties the root.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

public class UserProfileHolder
{
    private ImageView avatarView;
    /**
     * The page root passed in by the adapter, which also uses it as the page's identity in
     * isViewFromObject and removeView.
     */
    private final ViewGroup root;
    private TextView nameView;
    private TextView locationView;
    private TextView photoCountView;
    private Button giftsButton;
    private Button likeButton;
    private CheckBox favoriteCheckBox;
    private View vipView;
    private Button chatButton;
    private Button photosButton;
    private Button infoButton;
    private TextView statusView;

    public UserProfileHolder(ViewGroup root)
    {
        this.root = root;
    }

    /**
     * Three outcomes, in order. A cached big avatar is shown and nothing is loaded. A cached small
     * avatar is shown and the big URL is then loaded over it. Otherwise the gender placeholder is
     * set and the big URL is loaded.
     */
    private void loadAvatar(Profile profile)
    {
        ImageCache imageCache = MeetApp.getImageCache();
        final String avatarUrl = profile.getBigAvatarUrl();
        String smallAvatarUrl = profile.getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl))
        {
            RecyclingBitmapDrawable bd = imageCache.get(avatarUrl);
            if (bd != null)
            {
                UiUtils.setDrawable(avatarView, bd);
                // Returning here avoids loading an image that is already displayed.
                return;
            }
        }
        // show the cached small avatar while the big one loads
        if (!TextUtils.isEmpty(smallAvatarUrl))
        {
            RecyclingBitmapDrawable bd = imageCache.get(smallAvatarUrl);
            if (bd != null)
            {
                UiUtils.setDrawable(avatarView, bd);
                UiUtils.loadImage(avatarView, avatarUrl);
                return;
            }
        }
        profile.getGender().setBigImage(avatarView);
        UiUtils.loadImage(avatarView, avatarUrl);
    }

    public Button getPhotosButton()
    {
        return photosButton;
    }

    public Button getLikeButton()
    {
        return likeButton;
    }

    public CheckBox getFavoriteCheckBox()
    {
        return favoriteCheckBox;
    }

    /**
     * Clears the RecyclingBitmapDrawable's bitmap callback and the ImageView's drawable, then
     * removes every child of the root. The adapter removes the root from the pager afterwards.
     */
    public void recycle()
    {
        final Drawable drawable = avatarView.getDrawable();
        if (drawable instanceof RecyclingBitmapDrawable)
        {
            ((RecyclingBitmapDrawable)drawable).setBitmapCallback(null);
        }
        avatarView.setImageDrawable(null);
        root.removeAllViews();
    }

    public Button getInfoButton()
    {
        return infoButton;
    }

    public View getRoot()
    {
        return root;
    }

    public void bind(Profile user)
    {
        loadAvatar(user);
        nameView.setText(user.getUserName());
        user.getOnlineStatus().setCompoundIcon(nameView);
        // Shows "location, country", with the country name looked up from the profile's country
        // id.
        locationView.setText(user.getLocation() + ", " + MeetApp.getInstance().getCountryName(user.getCountryId()));
        MeetActivity.setCountText(photoCountView, user.getPhotoCount());

        // The photos button is enabled only when the profile has photos. Its bottom drawable
        // switches between the triangle selector and the stub.
        if (user.getPhotoCount() > 0)
        {
            photosButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ng_photos_btn_selector,
                0, R.drawable.ng_white_triangle_selector);
            photosButton.setEnabled(true);
        }
        else
        {
            photosButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ng_photos_btn_selector,
                0, R.drawable.ng_white_triangle_stub);
            photosButton.setEnabled(false);
        }
        setFavorite(user.isMyFavourite());
        setVipVisible(user.hasLookAtMeBadge());
        setStatus(user.getStatusText());
        setLiked(user.isLiked());
    }

    public void setStatus(String status)
    {
        // A null or empty status hides the view instead of showing blank text.
        if (status != null && status.length() > 0)
        {
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            statusView.setVisibility(View.GONE);
        }
    }

    public void setFavorite(boolean favorite)
    {
        favoriteCheckBox.setChecked(favorite);
    }

    /**
     * Must run before bind or any setter, because all view fields stay null until then.
     */
    public void findViews()
    {
        avatarView = (ImageView)ViewFinder.find(root, R.id.avatar);
        nameView = (TextView)ViewFinder.find(root, R.id.name);
        locationView = (TextView)ViewFinder.find(root, R.id.location);
        favoriteCheckBox = (CheckBox)ViewFinder.find(root, R.id.favorite_btn);
        vipView = ViewFinder.find(root, R.id.vip);
        chatButton = (Button)ViewFinder.find(root, R.id.chat_btn);
        likeButton = (Button)ViewFinder.find(root, R.id.like_btn);
        giftsButton = (Button)ViewFinder.find(root, R.id.gifts_btn);
        photosButton = (Button)ViewFinder.find(root, R.id.photos_btn);
        infoButton = (Button)ViewFinder.find(root, R.id.info_btn);
        photoCountView = (TextView)ViewFinder.find(root, R.id.num_photos);
        statusView = (TextView)ViewFinder.find(root, R.id.status);
    }

    public Button getGiftsButton()
    {
        return giftsButton;
    }

    /**
     * Only the top icon and the text change. The bottom drawable is always the stub.
     */
    public void setLiked(boolean liked)
    {
        if (liked)
        {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ng_like_chckd,
                0, R.drawable.ng_white_triangle_stub);
            likeButton.setText(R.string.unlike);
        }
        else
        {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ng_like,
                0, R.drawable.ng_white_triangle_stub);
            likeButton.setText(R.string.like);
        }
    }

    public Button getChatButton()
    {
        return chatButton;
    }

    public void setVipVisible(boolean hasLookAtMeVip)
    {
        if (hasLookAtMeVip)
        {
            vipView.setVisibility(View.VISIBLE);
        }
        else
        {
            vipView.setVisibility(View.GONE);
        }
    }
}
