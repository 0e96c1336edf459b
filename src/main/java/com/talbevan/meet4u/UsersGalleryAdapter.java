/*
 * Feeds a ViewPager where the key object of each page is its Profile. The holders map turns that
 * key back into the page's view, and isViewFromObject, destroyItem and setPrimaryItem all go
 * through it. instantiateItem inflates, attaches and binds a page. setPrimaryItem tells the
 * gallery activity once each time the current position changes. It also asks for more profiles
 * when the last loaded page becomes current while totalCount is larger. getCount follows the
 * loaded list, and totalCount only gates loading.
 */
package com.talbevan.meet4u;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbevan.meet4u.server.Profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersGalleryAdapter
    extends PagerAdapter
{
    private UsersGalleryActivity galleryActivity;
    private List<Profile> profiles;
    private int totalCount;
    /**
     * Starts at -1, so the first setPrimaryItem call always passes the same-position check.
     */
    private int lastPosition = -1;
    /**
     * Keyed by Profile, so if the same Profile object sits at two positions, the later
     * instantiateItem overwrites the first holder.
     */
    private Map<Profile,UserProfileHolder> holders = new HashMap<Profile, UserProfileHolder>(2);
    private final LayoutInflater inflater;

    public UsersGalleryAdapter(final LayoutInflater inflater)
    {
        this.inflater = inflater;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * Makes the next setPrimaryItem notify the activity again, even for the position it last
     * reported.
     */
    public void resetLastPosition()
    {
        lastPosition = -1;
    }

    /**
     * Recycles every live page's holder and forgets all of them, so isViewFromObject returns false
     * for their pages afterwards.
     */
    public void releaseHolders()
    {
        for (UserProfileHolder holder : holders.values())
            holder.recycle();
        holders.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        final Profile profile = profiles.get(position);

        // Inflated with no parent, so the layout's own root layout params are dropped, and the
        // page is then added to the container directly.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.user_profile_fragment, null);
        container.addView(root);

        UserProfileHolder holder = new UserProfileHolder(root);
        holders.put(profile, holder);
        holder.findViews();
        holder.bind(profile);

        // Returns the Profile as the page key, and the holder is looked up by it later.
        return profile;
    }

    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
        // Notifies the pager because the loading condition in setPrimaryItem depends on
        // totalCount.
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removing the holder first means a repeated destroy for the same key finds nothing and
        // does nothing.
        UserProfileHolder holder = holders.remove(object);
        if (holder != null)
        {
            holder.recycle();
            container.removeView(holder.getRoot());
        }
    }

    public void setActivity(UsersGalleryActivity galleryActivity)
    {
        this.galleryActivity = galleryActivity;
    }

    public void setProfiles(List<Profile> profiles)
    {
        this.profiles = profiles;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        UserProfileHolder holder = holders.get(o);
        return holder != null ? view == holder.getRoot() : false;
    }

    @Override
    public int getCount()
    {
        return profiles != null ? profiles.size() : 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object o)
    {
        // lastPosition is not updated while no activity is set, so the first position reported
        // after setActivity is still delivered.
        if (position == lastPosition || galleryActivity == null)
            return;
        // Recorded before the holder check, so a position whose holder is missing is not retried
        // until the position changes or resetLastPosition runs.
        lastPosition = position;
        if (o instanceof Profile)
        {
            Profile profile = (Profile)o;
            UserProfileHolder holder = holders.get(profile);
            if (holder != null)
            {
                // For example, with 20 profiles loaded and totalCount 50, reaching position 19
                // calls load(null, 20).
                galleryActivity.showPage(position, profile, holder);
                // request more profiles once the last loaded one becomes current
                if (position == getCount() - 1 && getCount() < totalCount)
                    galleryActivity.load(null, position + 1);
            }
        }
    }
}
